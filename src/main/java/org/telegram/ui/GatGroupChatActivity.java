package org.telegram.ui;

import android.view.Choreographer;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.GatChatMessageScrollView;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;
import apkmanager.stringen.v1.He4c3443d;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import org.telegram.messenger.DialogObject;
import org.telegram.ui.Components.BackupImageView;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import org.telegram.messenger.GatChatAppearanceSettings;
import android.graphics.drawable.GradientDrawable;
import java.io.File;
import java.util.List;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import android.view.MotionEvent;
import java.util.Collections;
import android.widget.ScrollView;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.Layout;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaController;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.app.Activity;
import android.content.pm.PackageManager;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.messenger.MessagesStorage;
import org.telegram.ui.Components.BulletinFactory;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.graphics.BitmapFactory;
import android.util.Base64;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChannelDiagLogger;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.support.LongSparseIntArray;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.messenger.AccountInstance;
import android.util.Log;
import org.telegram.messenger.BuildVars;
import android.graphics.Typeface;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;
import android.graphics.Paint;

public class GatGroupChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final String DEFAULT_GROUP_ID = "";
    private static final int TOP_BAR_HEIGHT_DP = 58;
    private static final int NOTICE_HEIGHT_DP = 47;
    private static final int INPUT_BAR_HEIGHT_DP = 79;
    private static final int DESIGN_WIDTH_DP = 375;
    private static final long DEFAULT_ADMIN_TARGET_USER_ID = 100002L;
    private static final long DEFAULT_MEMBER_USER_ID = 984305L;
    private static final String DEFAULT_REPORT_REASON = "";
    private static final int STATUS_OFFSET_DP = 50;
    private static final int LATEST_MESSAGE_EXTRA_BOTTOM_INSET_DP = 64;
    private static final int INPUT_PANEL_HEIGHT_DP = 200;
    private static final int INPUT_MORE_PANEL_HEIGHT_DP = 200;
    private static final int MORE_PANEL_TOP_PADDING_DP = 30;
    private static final int MORE_PANEL_ROW_GAP_DP = 82;
    private static final int VOICE_RECORD_HINT_BOTTOM_GAP_DP = 60;
    private static final long MIN_GROUP_VOICE_RECORD_MS = 800L;
    private static final long GROUP_HISTORY_TIMEOUT_MS = 10000L;
    private static final long GROUP_SEND_TIMEOUT_MS = 12000L;
    private static final int GROUP_EMOJI_CATEGORY_BAR_HEIGHT_PX = 137;
    private static final int GROUP_EMOJI_HEADER_TOP_PX = 1783;
    private static final int INPUT_PANEL_NONE = 0;
    private static final int INPUT_PANEL_MORE = 1;
    private static final int INPUT_PANEL_EMOJI = 2;
    private static final int INPUT_PANEL_VOICE = 3;
    private static final String[] EMOJI_VALUES = {
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(),
            StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()
    };
    private static final int MAX_GROUP_CUSTOM_EMOJI_BYTES = 1536 * 1024;

    private static final int LONG_PRESS_NONE = 0;
    private static final int LONG_PRESS_ADMIN_SHORT_TEXT = 1;
    private static final int LONG_PRESS_ADMIN_SHORT_IMAGE = 2;
    private static final int LONG_PRESS_ADMIN_FULL_TEXT = 3;
    private static final int LONG_PRESS_ADMIN_FULL_IMAGE = 4;
    private static final int LONG_PRESS_MEMBER_FULL_TEXT = 5;
    private static final int LONG_PRESS_MEMBER_FULL_IMAGE = 6;
    private static final int LONG_PRESS_MEMBER_SHORT_TEXT = 7;
    private static final int LONG_PRESS_MEMBER_SHORT_IMAGE = 8;
    private static final int IMAGE_BUBBLE_CORNER_RADIUS_DP = 20;
    private static final int GROUP_TEXT_BUBBLE_MIN_WIDTH_DP = 60;
    private static final int GROUP_TEXT_BUBBLE_MAX_WIDTH_DP = 270;
    private static final int GROUP_TEXT_BUBBLE_MIN_HEIGHT_DP = 36;
    private static final int GROUP_TEXT_TOP_PADDING_DP = 7;
    private static final int GROUP_TEXT_LEFT_PADDING_DP = 12;
    private static final int GROUP_TEXT_RIGHT_PADDING_DP = 14;
    private static final int GROUP_TEXT_BOTTOM_PADDING_DP = 6;
    private static final int GROUP_TEXT_REPLY_HEIGHT_DP = 32;
    private static final int GROUP_TEXT_FOOTER_GAP_DP = 6;
    private static final int GROUP_TEXT_FOOTER_HEIGHT_DP = 13;

    private static final int GROUP_MESSAGE_SIDE_DP = 12;
    private static final int GROUP_MESSAGE_ROW_GAP_DP = 8;
    private static final int GROUP_MESSAGE_AVATAR_DP = 42;
    private static final int GROUP_MESSAGE_AVATAR_GAP_DP = 8;
    private static final int GROUP_MESSAGE_AVATAR_RADIUS_DP = 21;
    private static final int GROUP_MESSAGE_NAME_HEIGHT_DP = 20;
    private static final int GROUP_MESSAGE_NAME_GAP_DP = 2;
    private static final int GROUP_MESSAGE_TIME_BOTTOM_INSET_DP = 8;
    private static final String TEXT_MESSAGE_ID = "";
    private static final String IMAGE_MESSAGE_ID = "";
    private static final String TRANSFER_MESSAGE_PREFIX = "";
    private static final String RED_PACKET_MESSAGE_PREFIX = "";
    private static final String GROUP_CARD_MESSAGE_PREFIX = "";
    private static final String CONTACT_CARD_MESSAGE_PREFIX = "";
    private static final int RED_PACKET_CARD_GREETING_MAX_CHARS = 9;
    private static final int REQUEST_PICK_GROUP_PHOTO = 6501;
    private static final int REQUEST_TAKE_GROUP_PHOTO = 6503;
    private static final int REQUEST_PICK_GROUP_FILE = 6505;
    private static final int REQUEST_PICK_GROUP_CUSTOM_EMOJI = 6506;
    private static final int REQUEST_GROUP_CAMERA_PERMISSION = 6507;
    private static final int REQUEST_GROUP_RECORD_AUDIO_PERMISSION = 6509;
    private static final int MAX_CHAT_PHOTO_SELECTION = 9;
    private static final HashMap<String, RedPacketRuntimeState> sharedGroupRedPacketStates = new HashMap<>();
    private static final HashMap<String, Boolean> sharedGroupRedPacketOpeningStates = new HashMap<>();

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<GroupMessageItem> groupMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> groupSystemNoticeMessages = new ArrayList<>();
    private final ArrayList<GroupMessageItem> locallyConfirmedGroupMessages = new ArrayList<>();
    private final HashMap<Long, String> groupMemberRoleLabels = new HashMap<>();
    private final HashMap<Long, String> groupMemberNicknameLabels = new HashMap<>();
    private final ArrayList<String> removedGroupMessageIds = new ArrayList<>();
    private final ArrayList<Integer> groupMultiSelectedMessageIds = new ArrayList<>();
    private final HashMap<Integer, GroupMessageItem> groupMultiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, FrameLayout> groupMultiSelectBubbleViews = new HashMap<>();
    private final HashMap<Integer, ChatMessageCell> groupMultiSelectNativeCells = new HashMap<>();
    private final HashMap<Integer, TextView> groupMultiSelectSelectorViews = new HashMap<>();
    private final ArrayList<ChatEmojiItem> groupCustomChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> groupNumberChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> groupZodiacChatEmojis = new ArrayList<>();
    private float scaleFactor = 1.0f;
    private FrameLayout root;
    private FrameLayout content;
    private View inputBarView;
    private View inlineSendButton;
    private View plusButtonView;
    private TextView groupVoiceInputButton;
    private EditText messageInput;
    private TextView groupVoiceRecordHint;
    private View activeBottomPanel;
    private GatChatMessageScrollView groupMessageScrollView;
    private LinearLayout groupMessageContentView;
    private FrameLayout longPressOverlay;
    private FrameLayout redPacketOverlay;
    private FrameLayout groupCardOverlay;
    private FrameLayout imagePreviewOverlay;
    private FrameLayout shareCardPickerOverlay;
    private FrameLayout groupNoticeDetailOverlay;
    private TextView groupMultiSelectCountView;
    private TextView groupNoticeMarqueeView;
    private ImageView gatLockButton;
    private Choreographer.FrameCallback groupNoticeMarqueeCallback;
    private int groupNoticeMarqueeGeneration;
    private int longPressMode;
    private int inputPanelMode;
    private int nativeGroupLoadIndex;
    private int groupEmojiCategory;
    private int groupMemberCount;
    private int longPressAnchorTopPx;
    // Integer.MIN_VALUE means no anchor has been recorded.
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private int longPressAnchorRightPx;
    private int longPressAnchorBottomPx;
    private boolean longPressRecallSubMenuVisible;
    private int groupSendRequestGeneration;
    private int groupHistoryRequestGeneration;
    private int groupMemberNamesRequestGeneration;
    private long chatId;
    private long groupVoiceRecordStartedAt;
    private float groupVoiceTouchDownY;
    private Runnable groupVoiceRecordTimerRunnable;
    private Runnable groupSendTimeoutRunnable;
    private Runnable groupHistoryTimeoutRunnable;
    private boolean groupVoiceRecording;
    private boolean groupVoiceCancelRequested;
    private boolean suppressNativeGroupRefresh;
    private boolean nativeGroupUiActive;
    private boolean nativeGroupObserversRegistered;
    private boolean groupAutoRefreshActive;
    private Runnable groupAutoRefreshRunnable;
    private long lastGroupReadMarkAt;
    private boolean groupReadMarkInFlight;
    private String pendingCameraPhotoPath;
    private boolean morePanel;
    private boolean memberPopup;
    private boolean chatListRestoreRequested;
    private boolean qaNativeMessageLayoutPreview;
    private boolean groupHistoryLoaded;
    private boolean groupHistoryLoading;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupMemberNamesLoading;
    private boolean groupSystemNoticesLoading;
    private boolean groupChatEmojiCatalogLoaded;
    private boolean groupChatEmojiCatalogLoading;
    private boolean groupChatEmojiSubmitting;
    private boolean groupSendSubmitting;
    private boolean groupMessageActionSubmitting;
    private boolean bizActionSubmitting;
    private boolean forwardSubmitting;
    private boolean redPacketEntryLoading;
    private boolean transferDetailLoading;
    private boolean shareCardPickerLoading;
    private boolean memberProfileLoading;
    private boolean messagePermissionsLoading;
    private boolean groupMultiSelectMode;
    private boolean groupMultiSelectAdminAction;
    private boolean groupMemberVisible;
    private boolean groupSendCardEnabled;
    private boolean groupUserMuted;
    private boolean groupDissolved;
    private String lastNativeGroupNewMessagesSignature = "";
    private String groupHistorySignature = "";
    private String groupErrorText = "";
    private String groupId = StringDecoder.decodeString("").intern();
    private String groupTitle = StringDecoder.decodeString("").intern();
    private String draftText = "";
    private String groupNoticeText = "";
    private String replyToGroupSummary = "";
    private int replyToGroupMessageId;
    private String selectedMessageId = StringDecoder.decodeString("").intern();
    private String selectedMessageType = StringDecoder.decodeString("").intern();
    private String selectedMessageContent = StringDecoder.decodeString("").intern();
    private String currentUserGroupNickname = "";
    private String currentUserGroupRoleLabel = StringDecoder.decodeString("").intern();
    private String groupMemberStatus = StringDecoder.decodeString("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private int adminGroupRedPacketVariant;
    private boolean adminGroupSimplePopup;
    private boolean adminGroupPsdMode;
    private boolean memberGroupPsdMode;
    private boolean groupCanSendMessage = true;
    private boolean groupAdminBadgeVisible = true;
    private boolean groupInviteNoticeEnabled = true;
    private boolean groupMemberReduceNoticeEnabled = true;
    private boolean groupHideMemberCount = true;
    private boolean globalMessageRecallAllowed;
    private boolean currentGroupRecallAllowed;
    // Starts with the same default text as currentUserGroupRoleLabel
    private String popupMemberNickname = currentUserGroupRoleLabel;
    private long groupOwnerUserId;
    private long appliedAppearanceRevision = -1L;

    private static final class GroupTextBubbleMetrics {
        final int widthDp;
        final int heightDp;
        final int textWidthDp;
        final int textTopDp;
        final int textHeightDp;
        final int footerTopDp;

        GroupTextBubbleMetrics(int widthDp, int heightDp, int textWidthDp, int textTopDp, int textHeightDp, int footerTopDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.textWidthDp = textWidthDp;
            this.textTopDp = textTopDp;
            this.textHeightDp = textHeightDp;
            this.footerTopDp = footerTopDp;
        }
    }

    // Clips its children to a rounded rectangle of the given corner radius.
    private static class CardClipFrameLayout extends FrameLayout {
        private final Path clipPath = new Path();
        private final float radius;

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            clipPath.reset();
            clipPath.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }
    }

    private void addAdminRedPacketCard(Context context, int leftDp, int topDp, String statusText, String subText, boolean expired) {
        FrameLayout card = new FrameLayout(context);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setBackground(roundRect(expired ? 0xffff1200 : 0xffb94d3d, 8, 0));
        card.setElevation(px(3));
        content.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.LEFT | Gravity.TOP, s(leftDp), s(topDp), 0, 0));

        ImageView badge = cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER);
        card.addView(badge, LayoutHelper.createFrame(s(45), s(52), Gravity.LEFT | Gravity.TOP, s(14), s(-7), 0, 0));

        TextView primary = text(context, statusText, subText == null ? 12 : 13, subText == null ? 0xffffff00 : 0xffffffff, true);
        primary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        primary.setSingleLine(true);
        card.addView(primary, LayoutHelper.createFrame(s(136), s(22), Gravity.LEFT | Gravity.TOP, s(58), s(subText == null ? 22 : 18), 0, 0));
        if (subText != null) {
            TextView secondary = text(context, subText, 14, 0xffffffff, true);
            secondary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            secondary.setSingleLine(true);
            card.addView(secondary, LayoutHelper.createFrame(s(112), s(24), Gravity.LEFT | Gravity.TOP, s(58), s(40), 0, 0));
        }

        View footerDivider = new View(context);
        footerDivider.setBackgroundColor(0xffffff00);
        card.addView(footerDivider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, 0, s(57), 0, 0));
        TextView claimedCount = text(context, He4c3443d._se_v1("").intern(), 14, 0xffffffff, true);
        claimedCount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(claimedCount, LayoutHelper.createFrame(s(100), s(25), Gravity.LEFT | Gravity.TOP, s(10), s(58), 0, 0));
        TextView viewAll = text(context, He4c3443d._se_v1("").intern(), 13, 0xffffffff, true);
        viewAll.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(viewAll, LayoutHelper.createFrame(s(52), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(58), s(8), 0));
    }

    private void addCenteredStateText(Context context, String value) {
        TextView view = text(context, value, 15, 0xff777777, false);
        view.setGravity(Gravity.CENTER);
        content.addView(view, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(80), Gravity.TOP, 0, s(260), 0, 0));
    }

    private void addClaimRow(Context context, int leftDp, int topDp, String valueText) {
        FrameLayout row = new FrameLayout(context);
        content.addView(row, LayoutHelper.createFrame(s(158), s(24), Gravity.LEFT | Gravity.TOP, s(leftDp), s(topDp), 0, 0));
        FrameLayout badge = new FrameLayout(context);
        badge.setBackground(roundRect(0xffff1300, 2, 0));
        row.addView(badge, LayoutHelper.createFrame(s(13), s(17), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        TextView badgeText = text(context, He4c3443d._se_v1("").intern(), 6, 0xffffff00, true);
        badgeText.setGravity(Gravity.CENTER);
        badge.addView(badgeText, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SpannableString coloredValue = new SpannableString(valueText);
        int marker = valueText.indexOf("");
        if (marker >= 0) {
            coloredValue.setSpan(new ForegroundColorSpan(0xffff4b00), marker, marker + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView value = text(context, valueText, 13, 0xff777777, true);
        value.setText(coloredValue);
        value.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        value.setSingleLine(true);
        row.addView(value, LayoutHelper.createFrame(s(138), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(22), 0, 0, 0));
    }

    private void addContactCardsFromTelegramContacts(ArrayList<ContactCardPayload> items) {
        ContactsController contactsController = ContactsController.getInstance(currentAccount);
        if (contactsController == null || contactsController.contacts == null) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.TL_contact> contacts = new ArrayList<>(contactsController.contacts);
        for (TLRPC.TL_contact contact : contacts) {
            if (contact == null || contact.user_id <= 0 || containsContactCard(items, contact.user_id)) {
                continue;
            }
            TLRPC.User user = controller.getUser(contact.user_id);
            String name = user == null ? "" : UserObject.getUserName(user);
            if (TextUtils.isEmpty(name)) {
                name = He4c3443d._se_v1("").intern();
            }
            items.add(new ContactCardPayload(contact.user_id, "", name, "", "", ""));
        }
    }

    private void addContactCardMessageContent(Context context, FrameLayout bubble, GroupMessageItem item, int bubbleWidthDp, int preferredBubbleHeightDp) {
        ContactCardPayload payload = item.contactCardPayload();
        if (payload == null) {
            return;
        }

        int cardTopDp = item.hasReplySummary() ? 38 : 0;
        int cardHeightDp = Math.max(98, preferredBubbleHeightDp - cardTopDp);
        FrameLayout card = new CardClipFrameLayout(context, px(12));
        card.setBackground(roundRect(0xffffffff, 12, 0xffd3d8e8));
        card.setElevation(px(2));
        card.setClipChildren(true);
        card.setClipToPadding(true);
        card.setClipToOutline(true);
        bubble.addView(card, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(cardTopDp), 0, 0));

        View accent = new View(context);
        accent.setBackgroundColor(0xff2d8cff);
        card.addView(accent, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(5), Gravity.TOP));

        View avatar = contactPickerAvatar(context, payload);
        card.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(14), s(20), 0, 0));

        TextView brand = text(context, He4c3443d._se_v1("").intern(), 11, 0xff2d75d6, true);
        brand.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(brand, LayoutHelper.createFrame(s(112), s(22), Gravity.LEFT | Gravity.TOP, s(66), s(14), 0, 0));

        TextView name = text(context, payload.displayName(), 13, 0xff000000, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name, LayoutHelper.createFrame(s(bubbleWidthDp - 82), s(42), Gravity.LEFT | Gravity.TOP, s(66), s(36), s(10), 0));

        TextView time = text(context, item.timeText, 10, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(time, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(10), s(1)));
    }

    private void addContactCardsFromJson(ArrayList<ContactCardPayload> items, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            ContactCardPayload payload = ContactCardPayload.fromJson(object);
            if (payload != null && payload.userId > 0 && !containsContactCard(items, payload.userId)) {
                items.add(payload);
            }
        }
    }

    private FrameLayout addDynamicBubble(Context context, FrameLayout parent, GroupMessageItem item, int rowTopDp, int widthDp, int heightDp, int parentGravity, int leftDp, int topDp, int rightDp, int bottomDp) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setClipChildren(false);
        bubble.setClipToPadding(false);
        boolean selected = isGroupMultiSelected(item);
        bubble.setBackgroundColor(Color.TRANSPARENT);
        bubble.setElevation(0);
        bubble.setClickable(true);
        disableTapFeedback(bubble);
        bubble.setOnClickListener(v -> {
            if (groupMultiSelectMode) {
                toggleGroupMultiSelectedMessage(context, item);
                return;
            }
            if (item.isImage()) {
                showImagePreview(context, item.sourceMessage);
            } else if (item.isPlayableAudio()) {
                handleGroupVoiceMessageClick(context, item);
            } else if (item.isLegacyVoicePlaceholder()) {
                Toast.makeText(context, He4c3443d._se_v1("")
                        .intern(), Toast.LENGTH_LONG).show();
            } else if (item.isRedPacket()) {
                openRedPacketMessage(context, item);
            } else if (item.isTransfer()) {
                openTransferMessage(context, item);
            } else if (item.isContactCard()) {
                openContactCardMessage(context, item);
            } else if (item.isGroupCard()) {
                openGroupCardMessage(context, item);
            } else if (item.isFile()) {
                openFileMessage(context, item);
            }
        });
        bubble.setOnLongClickListener(v -> {
            if (item.isPlayableAudio()) {
                selectedMessageId = item.messageId;
                selectedMessageType = item.messageType;
                selectedMessageContent = item.content;
                showGroupVoiceActions(context, item);
            } else {
                selectedMessageId = item.messageId;
                selectedMessageType = item.messageType;
                selectedMessageContent = item.content;
                showLongPressMode(context, longPressModeForMessage(item), v);
            }
            return true;
        });
        parent.addView(bubble, LayoutHelper.createFrame(s(widthDp), s(heightDp), parentGravity, leftDp, topDp, rightDp, bottomDp));
        if (item != null && !item.isCardMessage()) {
            applyNativeGroupMessageBubbleBackground(context, bubble, item.outgoing, item.isImage());
            if (selected) {
                View selectedOverlay = new View(context);
                selectedOverlay.setBackground(roundRect(Color.TRANSPARENT, 14, 0xFF168DFF));
                bubble.addView(selectedOverlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        int intMessageId = messageIntId(item);
        if (groupMultiSelectMode && intMessageId > 0 && !item.isVoiceMessage()) {
            groupMultiSelectMessageItems.put(intMessageId, item);
            groupMultiSelectBubbleViews.put(intMessageId, bubble);
            TextView selector = text(context, selected ? He4c3443d._se_v1("").intern() : "", 18, Color.WHITE, true);
            selector.setGravity(Gravity.CENTER);
            selector.setClickable(true);
            selector.setBackground(roundRect(selected ? 0xFF168DFF : Color.WHITE, 12, 0xFF168DFF));
            selector.setOnClickListener(v -> toggleGroupMultiSelectedMessage(context, item));
            disableTapFeedback(selector);
            groupMultiSelectSelectorViews.put(intMessageId, selector);
            bubble.addView(selector, LayoutHelper.createFrame(s(28), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(-10), s(-10), 0));
        }
        return bubble;
    }

    private void addDynamicBubbleText(Context context, FrameLayout bubble, GroupMessageItem item, int bubbleWidthDp, int bubbleHeightDp, int senderDisplayTop) {
        if (item.hasReplySummary()) {
            View replyLine = new View(context);
            replyLine.setBackgroundColor(0xff1e88ff);
            bubble.addView(replyLine, LayoutHelper.createFrame(s(3), s(22), Gravity.LEFT | Gravity.TOP, s(12), s(10), 0, 0));

            TextView replyText = text(context, item.replySummary, 12, 0xff2f5f9f, true);
            replyText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            replyText.setSingleLine(true);
            replyText.setEllipsize(TextUtils.TruncateAt.END);
            bubble.addView(replyText, LayoutHelper.createFrame(s(bubbleWidthDp - 34), s(24), Gravity.LEFT | Gravity.TOP, s(22), s(9), s(12), 0));
        }

        if (item.isImage()) {
            addDynamicImageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            addGroupMessageFooter(context, bubble, item, bubbleWidthDp, Math.max(0, bubbleHeightDp - 19));
            return;
        }
        if (item.isPlayableAudio()) {
            addGroupVoiceMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp, senderDisplayTop);
            return;
        }
        if (item.isRedPacket()) {
            addRedPacketMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isTransfer()) {
            addTransferMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isContactCard()) {
            addContactCardMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isGroupCard()) {
            addGroupCardMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }
        if (item.isFile()) {
            addFileMessageContent(context, bubble, item, bubbleWidthDp, bubbleHeightDp);
            return;
        }

        GroupTextBubbleMetrics metrics = groupTextBubbleMetrics(item);
        TextView message = text(context, item.content, 16, Theme.getColor(item.outgoing ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn), false);
        configureGroupMessageTextView(message);
        bubble.addView(message, LayoutHelper.createFrame(s(metrics.textWidthDp), s(metrics.textHeightDp), Gravity.LEFT | Gravity.TOP, s(12), s(metrics.textTopDp), 0, 0));
        addGroupMessageFooter(context, bubble, item, bubbleWidthDp, metrics.footerTopDp);
    }

    private void addDynamicGroupMessage(Context context, FrameLayout parent, GroupMessageItem item, int y, int height) {
        if (item.isSystemNotice() || item.isRecallNotice()) {
            TextView notice = text(context, item.isRecallNotice() ? item.recallNoticeText() : item.content, 12, 0xff8a8a8a, false);
            notice.setGravity(Gravity.CENTER);
            notice.setMaxLines(2);
            notice.setEllipsize(TextUtils.TruncateAt.END);
            parent.addView(notice, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(height), Gravity.LEFT | Gravity.TOP, s(22), s(y), s(22), 0));
        } else if (item.outgoing) {
            addDynamicOutgoingMessage(context, parent, item, y, height);
        } else {
            addDynamicIncomingMessage(context, parent, item, y, height);
        }
    }

    private void addDynamicGroupMessageRow(Context context, LinearLayout container, GroupMessageItem item) {
        MessageObject msg = nativeGroupMessageObject(item);
        boolean useNativeCell = shouldUseNativeGroupMessageCell(item, msg);
        if (useNativeCell) {
            ChatMessageCell cell = new ChatMessageCell(context, currentAccount);
            cell.shouldCheckVisibleOnScreen = false;
            cell.setFullyDraw(true);
            cell.isChat = true;
            TLRPC.Chat currentChatInfo = MessagesController.getInstance(currentAccount).getChat(chatId);
            cell.isMegagroup = currentChatInfo != null && currentChatInfo.megagroup;
            cell.setAllowAssistant(true);
            cell.setDelegate(new ChatMessageCell.ChatMessageCellDelegate() {
                @Override
                public void didLongPress(ChatMessageCell pressedCell, float x, float y) {
                    selectedMessageId = item.messageId;
                    selectedMessageType = item.messageType;
                    selectedMessageContent = item.content;
                    showLongPressMode(context, longPressModeForMessage(item), pressedCell);
                }

                @Override
                public boolean canPerformActions() {
                    return !groupMultiSelectMode;
                }

                @Override
                public void didPressImage(ChatMessageCell pressedCell, float x, float y, boolean fullPreview) {
                    if (!msg.isAnyKindOfSticker() && item.hasImageMedia()) {
                        showImagePreview(context, item.sourceMessage);
                    }
                }

                @Override
                public void didPressUserAvatar(ChatMessageCell pressedCell, TLRPC.User user, float x, float y, boolean longAvatar) {
                    openGroupMessageSenderProfile(context, item);
                }
            });
            cell.setMessageObject(msg, null, false, false, false, false);
            int messageDraftId = messageIntId(item);
            boolean selected = isGroupMultiSelected(item);
            cell.setCheckBoxVisible(groupMultiSelectMode && !item.isVoiceMessage(), false);
            cell.setChecked(selected, selected, false);
            cell.setDrawSelectionBackground(selected);
            cell.setCheckPressed(!groupMultiSelectMode, groupMultiSelectMode && selected);

            // Draws the selection check box on top of the native cell while multi-select is active
            FrameLayout nativeRow = new FrameLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (groupMultiSelectMode && !item.isVoiceMessage()) {
                        cell.drawCheckBox(canvas);
                    }
                }
            };
            nativeRow.setClipChildren(false);
            nativeRow.setClipToPadding(false);
            nativeRow.addView(cell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (!groupMultiSelectMode && !item.outgoing && msg.messageOwner.from_id != null) {
                View avatar = qaNativeMessageLayoutPreview
                        ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha)
                        : realGroupMessageAvatar(context, item, false, 21.0f);
                if (avatar == null) {
                    avatar = qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AndroidUtilities.dp(42), AndroidUtilities.dp(42), Gravity.LEFT | Gravity.BOTTOM);
                lp.leftMargin = AndroidUtilities.dp(6);
                lp.bottomMargin = AndroidUtilities.dp(4);
                nativeRow.addView(avatar, lp);
                avatar.setOnClickListener(v -> openGroupMessageSenderProfile(context, item));
                avatar.setOnLongClickListener(v -> {
                    handleGroupAvatarLongPress(context, item);
                    return true;
                });
            }

            if (groupMultiSelectMode && messageDraftId > 0 && !item.isVoiceMessage()) {
                groupMultiSelectMessageItems.put(messageDraftId, item);
                groupMultiSelectNativeCells.put(messageDraftId, cell);
                View tapOverlay = new View(context);
                tapOverlay.setClickable(true);
                disableTapFeedback(tapOverlay);
                tapOverlay.setOnClickListener(v -> toggleGroupMultiSelectedMessage(context, item));
                nativeRow.addView(tapOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            container.addView(nativeRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }

        boolean systemRow = item != null && (item.isSystemNotice() || item.isRecallNotice());
        int avatarSize = 42;
        int bubbleTopInset = systemRow ? 0 : 22;
        int messageHeightDp = dynamicBubbleHeightDp(item);
        int rowHeightDp = systemRow
                ? 58
                : Math.max(avatarSize, messageHeightDp) + bubbleTopInset + 8;
        FrameLayout slot = new FrameLayout(context);
        slot.setClipChildren(false);
        slot.setClipToPadding(false);
        addDynamicGroupMessage(context, slot, item, bubbleTopInset, messageHeightDp);
        container.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(s(rowHeightDp))));
    }

    private void addDynamicImageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        int bottomOffset = item.hasReplySummary() ? 38 : 8;
        int imageSize = Math.max(56, rowMinHeightDp - bottomOffset - 30);
        if (!item.hasImageMedia()) {
            TextView placeholder = text(context, StringDecoder.decodeString("").intern(), 14, 0xff666666, true);
            placeholder.setGravity(Gravity.CENTER);
            messageList.addView(placeholder, LayoutHelper.createFrame(s(maxWidthDp - 16), s(imageSize), Gravity.LEFT | Gravity.TOP, s(8), s(bottomOffset), s(8), 0));
            return;
        }
        BackupImageView image = new BackupImageView(context);
        image.setBackground(roundRect(0xffe6e6e6, 20, 0));
        image.setRoundRadius(px(20));
        image.setClickable(true);
        disableTapFeedback(image);
        image.setOnClickListener(v -> {
            if (groupMultiSelectMode) {
                toggleGroupMultiSelectedMessage(context, item);
                return;
            }
            showImagePreview(context, item.sourceMessage);
        });
        image.setOnLongClickListener(v -> {
            selectedMessageId = item.messageId;
            selectedMessageType = item.messageType;
            selectedMessageContent = item.content;
            showLongPressMode(context, longPressModeForMessage(item), v);
            return true;
        });
        bindTelegramImage(image, item.sourceMessage, s(maxWidthDp - 16), s(imageSize), true);
        messageList.addView(image, LayoutHelper.createFrame(s(maxWidthDp - 16), s(imageSize), Gravity.LEFT | Gravity.TOP, s(8), s(bottomOffset), s(8), 0));
    }

    private void addDynamicIncomingMessage(Context context, FrameLayout messageList, GroupMessageItem item, int y, int rowMinHeightDp) {
        addSenderHeader(context, messageList, item, false, y);
        View baseAvatar = qaNativeMessageLayoutPreview
                ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_nezha)
                : realGroupMessageAvatar(context, item, false, 21f);
        View avatar = baseAvatar == null ? cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER) : baseAvatar;
        avatar.setClickable(true);
        avatar.setOnClickListener(v -> openGroupMessageSenderProfile(context, item));
        avatar.setOnLongClickListener(v -> {
            handleGroupAvatarLongPress(context, item);
            return true;
        });
        messageList.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(12), s(Math.max(0, rowMinHeightDp - 42) + y), 0, 0));
        int maxWidthDp = item.isImage() ? imageBubbleSizeDp(item)[0] : (item.isPlayableAudio() ? 176 : (item.isCardMessage() ? 250 : groupTextBubbleMetrics(item).widthDp));
        FrameLayout bubble = addDynamicBubble(context, messageList, item, 0xffffffff, maxWidthDp, rowMinHeightDp, Gravity.LEFT | Gravity.TOP, s(62), s(y), 0, 0);
        addDynamicBubbleText(context, bubble, item, maxWidthDp, rowMinHeightDp, 5);
    }

    private void addDynamicOutgoingMessage(Context context, FrameLayout messageList, GroupMessageItem item, int y, int rowMinHeightDp) {
        addSenderHeader(context, messageList, item, true, y);
        View baseAvatar = qaNativeMessageLayoutPreview
                ? qaGroupMessageAvatar(context, R.drawable.im_chat_avatar_duck)
                : realGroupMessageAvatar(context, item, true, 21f);
        View avatar = baseAvatar == null ? cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER) : baseAvatar;
        messageList.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.RIGHT | Gravity.TOP, 0, s(Math.max(0, rowMinHeightDp - 42) + y), s(12), 0));
        int maxWidthDp = item.isImage() ? imageBubbleSizeDp(item)[0] : (item.isPlayableAudio() ? 176 : (item.isCardMessage() ? 250 : groupTextBubbleMetrics(item).widthDp));
        FrameLayout bubble = addDynamicBubble(context, messageList, item, 0xff68ea43, maxWidthDp, rowMinHeightDp, Gravity.RIGHT | Gravity.TOP, 0, s(y), s(62), 0);
        addDynamicBubbleText(context, bubble, item, maxWidthDp, rowMinHeightDp, 5);
    }

    private void addEmojiCell(Context context, FrameLayout list, String emoji, int column, int row, int cellWidth, int cellHeight) {
        TextView text = text(context, emoji, 31, 0xff000000, false);
        text.setGravity(Gravity.CENTER);
        text.setClickable(true);
        text.setOnClickListener(v -> insertDraftText(emoji));
        list.addView(text, LayoutHelper.createFrame(s(cellWidth), s(cellHeight), Gravity.LEFT | Gravity.TOP, s(column * cellWidth + 1), s(row * cellHeight + 4), 0, 0));
    }

    private void addFileMessageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        int extra = item.hasReplySummary() ? 38 : 0;
        int cardHeight = Math.max(122, rowMinHeightDp - extra);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(item.outgoing ? 0xffe9ffe2 : 0xffffffff, 12, 0xffd1d8e6));
        card.setElevation(px(2));
        messageList.addView(card, LayoutHelper.createFrame(-1, s(cardHeight), Gravity.LEFT | Gravity.TOP, 0, s(extra), 0, 0));

        TextView icon = text(context, StringDecoder.decodeString("").intern(), 20, 0xffffffff, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(roundRect(0xff168dff, 10, 0));
        card.addView(icon, LayoutHelper.createFrame(s(50), s(50), Gravity.LEFT | Gravity.TOP, s(16), s(24), 0, 0));

        TextView fileName = text(context, firstNonEmpty(item.content, StringDecoder.decodeString("").intern()), 15, 0xff000000, true);
        fileName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        fileName.setSingleLine(true);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(fileName, LayoutHelper.createFrame(s(maxWidthDp - 96), s(32), Gravity.LEFT | Gravity.TOP, s(82), s(24), s(12), 0));

        TextView meta = text(context, firstNonEmpty(item.durationText, StringDecoder.decodeString("").intern()), 12, 0xff667085, false);
        meta.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(meta, LayoutHelper.createFrame(s(maxWidthDp - 96), s(28), Gravity.LEFT | Gravity.TOP, s(82), s(58), s(12), 0));

        TextView time = text(context, item.timeText, 11, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(time, LayoutHelper.createFrame(s(70), s(28), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(2)));
    }

    private void addGroupCardMessageContent(Context context, FrameLayout messageList, GroupMessageItem item, int maxWidthDp, int rowMinHeightDp) {
        GroupCardPayload payload = item.groupCardPayload();
        if (payload == null) {
            return;
        }
        int extra = item.hasReplySummary() ? 38 : 0;
        int cardHeight = Math.max(104, rowMinHeightDp - extra);
        FrameLayout card = new CardClipFrameLayout(context, px(12));
        card.setBackground(roundRect(0xffffffff, 12, 0xffd3d8e8));
        card.setElevation(px(2));
        card.setClipChildren(true);
        card.setClipToPadding(true);
        card.setClipToOutline(true);
        messageList.addView(card, LayoutHelper.createFrame(-1, s(cardHeight), Gravity.LEFT | Gravity.TOP, 0, s(extra), 0, 0));

        View greenTop = new View(context);
        greenTop.setBackgroundColor(0xff13b7a7);
        card.addView(greenTop, LayoutHelper.createFrame(-1, s(5), Gravity.TOP));

        View avatar = groupPickerAvatar(context, payload);
        card.addView(avatar, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(14), s(18), 0, 0));

        TextView label = text(context, StringDecoder.decodeString("").intern(), 11, 0xff118a80, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        card.addView(label, LayoutHelper.createFrame(s(112), s(22), Gravity.LEFT | Gravity.TOP, s(66), s(13), 0, 0));

        TextView title = text(context, payload.displayTitle(), 13, 0xff000000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(maxWidthDp - 82), s(26), Gravity.LEFT | Gravity.TOP, s(66), s(35), s(10), 0));

        TextView members = text(context, payload.memberLine(), 10, 0xff666666, false);
        members.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        members.setSingleLine(true);
        members.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(members, LayoutHelper.createFrame(s(maxWidthDp - 82), s(20), Gravity.LEFT | Gravity.TOP, s(66), s(56), s(10), 0));

        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0xffe6e9ef);
        card.addView(bottomLine, LayoutHelper.createFrame(-1, s(1), Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, s(26)));

        View validBg = new View(context);
        validBg.setBackgroundColor(0xfff3f6fa);
        card.addView(validBg, LayoutHelper.createFrame(-1, s(26), Gravity.LEFT | Gravity.BOTTOM));

        TextView valid = text(context, StringDecoder.decodeString("").intern(), 10, 0xff6b7890, false);
        valid.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        valid.setSingleLine(true);
        card.addView(valid, LayoutHelper.createFrame(s(120), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView time = text(context, item.timeText, 10, 0xff6b7890, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        card.addView(time, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));
    }

    private void addGroupCardsFromJson(ArrayList<GroupCardPayload> cards, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            GroupCardPayload card = GroupCardPayload.fromJson(object);
            if (card != null && card.chatId > 0 && !containsGroupCard(cards, card.chatId)) {
                cards.add(card);
            }
        }
    }

    private void addGroupCardsFromTelegramDialogs(ArrayList<GroupCardPayload> cards) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        if (dialogs == null) {
            return;
        }
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            if (chatId <= 0 || containsGroupCard(cards, chatId)) {
                continue;
            }
            TLRPC.Chat chat = controller.getChat(chatId);
            if (chat == null) {
                continue;
            }
            cards.add(new GroupCardPayload(String.valueOf(chatId), chatId, firstNonEmpty(chat.title, StringDecoder.decodeString("").intern()),
                    Math.max(0, chat.participants_count), StringDecoder.decodeString("").intern()));
        }
    }

    private void addGroupChatEmojiCell(Context context, FrameLayout layout, ChatEmojiItem item, int index) {
        if (item == null) {
            return;
        }
        // six tiles per row, positions in dp
        int left = index % 6 * 59 + 8;
        int top = index / 6 * 58 + 5;

        BackupImageView imageView = new BackupImageView(context);
        imageView.setAspectFit(true);
        imageView.setRoundRadius(s(7));
        imageView.setBackground(roundRect(0xfff7f7f7, 7, 0xffe1e1e1));
        Bitmap bitmap = item.bitmap();
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(item.imageUrl)) {
            imageView.setImage(item.imageUrl, StringDecoder.decodeString("").intern(), new ColorDrawable(0xfff1f1f1));
        }
        imageView.setClickable(true);
        imageView.setContentDescription(TextUtils.isEmpty(item.title) ? StringDecoder.decodeString("").intern() : item.title);
        imageView.setOnClickListener(v -> sendGroupChatEmoji(context, item));
        if (StringDecoder.decodeString("").intern().equals(item.category)) {
            imageView.setOnLongClickListener(v -> {
                confirmDeleteGroupCustomChatEmoji(context, item);
                return true;
            });
        }
        layout.addView(imageView, LayoutHelper.createFrame(s(48), s(48), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    private void addGroupEmojiPanelHitPx(FrameLayout panel, int left, int top, int width, int height, Runnable action) {
        View hit = new View(panel.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(v -> action.run());
        panel.addView(hit, LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(top), 0, 0));
    }

    private void addGroupEmojiPanelSlicePx(Context context, FrameLayout panel, int resId, int left, int top, int width, int height) {
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(top), 0, 0));
    }

    private void addGroupEmojiPanelTextPx(Context context, FrameLayout panel, String label, int left, int top, int width, int height, int color) {
        TextView textView = text(context, label, 18, color, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        int tallHeight = Math.max(height, 86);
        int adjustedTop = top - Math.max(0, (tallHeight - height) / 2);
        panel.addView(textView, LayoutHelper.createFrame(sourceDp(width), sourceDp(tallHeight), Gravity.LEFT | Gravity.TOP, sourceDp(left), sourceDp(adjustedTop), 0, 0));
    }

    private void addGroupEmojiTabs(Context context, FrameLayout panel) {
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_5_x0_y1784_w1125_h861, 0, 1, 1125, 861);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_6_x0_y1783_w1125_h137, 0, 0, 1125, 137);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_4_x45_y1796_w104_h110, 45, 13, 104, 110);
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_3_x218_y1800_w110_h103, 218, 17, 110, 103);
        addGroupEmojiPanelTextPx(context, panel, StringDecoder.decodeString("").intern(), 416, 40, 116, 57,
                groupEmojiCategory == 2 ? 0xff000000 : 0xff6f6f6f);
        addGroupEmojiPanelTextPx(context, panel, StringDecoder.decodeString("").intern(), 621, 40, 112, 56,
                groupEmojiCategory == 3 ? 0xff000000 : 0xff6f6f6f);
        int indicator;
        if (groupEmojiCategory == 1) {
            indicator = 226;
        } else if (groupEmojiCategory == 2) {
            indicator = 426;
        } else if (groupEmojiCategory == 3) {
            indicator = 629;
        } else {
            indicator = 45;
        }
        addGroupEmojiPanelSlicePx(context, panel, R.drawable.im_chat_detail_s2_2_x629_y1902_w95_h11, indicator, 119, 95, 11);
        addGroupEmojiPanelHitPx(panel, 0, 0, 185, 137, () -> switchGroupEmojiCategory(context, 0));
        addGroupEmojiPanelHitPx(panel, 185, 0, 185, 137, () -> switchGroupEmojiCategory(context, 1));
        addGroupEmojiPanelHitPx(panel, 370, 0, 210, 137, () -> switchGroupEmojiCategory(context, 2));
        addGroupEmojiPanelHitPx(panel, 580, 0, 220, 137, () -> switchGroupEmojiCategory(context, 3));
    }

    private void addGroupMessageFooter(Context context, FrameLayout messageList, GroupMessageItem item, int rowWidthDp, int bottomOffset) {
        int right = item != null && item.outgoing ? 18 : 0;
        TextView time = text(context, item == null ? "" : item.timeText, 11, Theme.getColor(item != null && item.outgoing ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText), false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        messageList.addView(time, LayoutHelper.createFrame(s(rowWidthDp - 26 - right), s(13), Gravity.LEFT | Gravity.TOP, s(12), s(bottomOffset), 0, 0));
        if (item != null && item.outgoing) {
            boolean readState = item.sourceMessage == null || !item.sourceMessage.unread;
            ImageView state = cutImage(context, readState ? R.drawable.im_chat_check_green_read : R.drawable.im_chat_check_green, ImageView.ScaleType.FIT_CENTER);
            state.setContentDescription(readState ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            messageList.addView(state, LayoutHelper.createFrame(s(16), s(12), Gravity.LEFT | Gravity.TOP, s(rowWidthDp - 30), s(bottomOffset), 0, 0));
        }
    }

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

    private void addMuteOption(Context context, FrameLayout popup, String label, int top) {
        popup.addView(cutImage(context, R.drawable.im_group_mute_radio, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(20), s(20), Gravity.LEFT | Gravity.TOP, s(5), s(top - 10), 0, 0));
        TextView tv = text(context, label, label.length() > 3 ? 13 : 16, 0xff000000, true);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        popup.addView(tv, LayoutHelper.createFrame(s(66), s(24), Gravity.LEFT | Gravity.TOP, s(27), s(top - 12), 0, 0));
    }

    private void addPopupRow(Context context, FrameLayout popup, String label, int top, int maxLabel, boolean hasNumber) {
        String reportLabel = StringDecoder._se_v1("").intern();
        if (reportLabel.equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }

        FrameLayout row = new FrameLayout(context);
        boolean adminAction = isAdminPopupAction(label);
        row.setClickable(reportLabel.equals(label) || adminAction);
        if (reportLabel.equals(label)) {
            row.setOnClickListener(v -> submitReport(context));
        } else if (adminAction) {
            row.setOnClickListener(v -> submitGroupMemberAction(context, label));
        }
        popup.addView(row, LayoutHelper.createFrame(s(72), s(36), Gravity.LEFT | Gravity.TOP, s(13), s(top), 0, 0));
        row.addView(cutImage(context, R.drawable.im_group_popup_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView tv = text(context, label, 18, 0xff000000, true);
        tv.setGravity(Gravity.CENTER);
        row.addView(tv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (hasNumber) {
            TextView count = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
            count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            row.addView(count, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT));
        }
    }

    private void addRedPacket(Context context, int top) {
        FrameLayout card = new FrameLayout(context);
        content.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.LEFT | Gravity.TOP, s(91), s(top), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(45), s(52), Gravity.LEFT | Gravity.TOP, s(14), s(-7), 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 12, 0xffffff00, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        card.addView(title, LayoutHelper.createFrame(s(136), s(24), Gravity.LEFT | Gravity.TOP, s(58), s(21), 0, 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffffff00);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, 0, s(57), 0, 0));

        TextView item = text(context, StringDecoder._se_v1("").intern(), 14, 0xffffffff, true);
        item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(item, LayoutHelper.createFrame(s(100), s(25), Gravity.LEFT | Gravity.TOP, s(10), s(58), 0, 0));

        TextView money = text(context, StringDecoder._se_v1("").intern(), 13, 0xffffffff, true);
        money.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(money, LayoutHelper.createFrame(s(52), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(58), s(8), 0));
    }

    private void addRedPacketMessageContent(Context context, FrameLayout host, GroupMessageItem item, int maxImageDp, int cardTopDp) {
        RedPacketPayload payload = item.redPacketPayload();
        if (payload == null) {
            return;
        }
        ensureGroupRedPacketDetailForCard(context, item, payload);
        int replyInsetDp = item.hasReplySummary() ? 38 : 0;
        String claimHint = groupRedPacketClaimHint(item, payload);
        int cardHeightDp = Math.max(88, cardTopDp - replyInsetDp - (TextUtils.isEmpty(claimHint) ? 0 : 28));
        boolean claimed = groupRedPacketClaimedForCard(item, payload);

        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(0x00000000);
        card.setElevation(px(2));
        card.setClipChildren(false);
        card.setClipToPadding(false);
        host.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(replyInsetDp), 0, 0));
        ImageView bg = cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY);
        bg.setAlpha(claimed ? 0.58f : 1f);
        card.addView(bg, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(38), s(46), Gravity.LEFT | Gravity.TOP, s(14), s(14), 0, 0));

        TextView title = text(context, redPacketCardGreeting(payload.greeting), 12, claimed ? 0xfffff4ec : 0xffffff00, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(maxImageDp - 66), s(26), Gravity.LEFT | Gravity.TOP, s(60), s(14), s(8), 0));

        TextView status = text(context, groupRedPacketStatusLine(item, payload), 10, 0xffffffff, false);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(s(maxImageDp - 66), s(24), Gravity.LEFT | Gravity.TOP, s(60), s(42), s(8), 0));

        View bothBorder = new View(context);
        bothBorder.setBackgroundColor(0x22ffffff);
        card.addView(bothBorder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(26), Gravity.LEFT | Gravity.BOTTOM));
        View debudborder = new View(context);
        debudborder.setBackgroundColor(claimed ? 0x88ffd65f : 0xccffd65f);
        card.addView(debudborder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, s(26)));

        TextView both = text(context, StringDecoder._se_v1("").intern(), 10, 0xffffffff, true);
        both.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        both.setSingleLine(true);
        card.addView(both, LayoutHelper.createFrame(s(112), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView date = text(context, item.timeText, 10, 0xffffffff, false);
        date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        date.setSingleLine(true);
        card.addView(date, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));

        if (!TextUtils.isEmpty(claimHint)) {
            int hintTop = replyInsetDp + cardHeightDp;
            ImageView received = cutImage(context, R.drawable.im_red_chat_icon_small, ImageView.ScaleType.FIT_CENTER);
            host.addView(received, LayoutHelper.createFrame(s(20), s(25), Gravity.LEFT | Gravity.TOP, s(14), s(hintTop + 3), 0, 0));
            TextView hint = text(context, "", 11, 0xff6f6f6f, true);
            hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            hint.setSingleLine(true);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            hint.setText(groupRedPacketClaimHintText(claimHint));
            host.addView(hint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(24), Gravity.LEFT | Gravity.TOP, s(40), s(hintTop + 2), s(6), 0));
        }
    }

    private void addRightIdentity(Context context, int top) {
        TextView admin = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        admin.setGravity(Gravity.CENTER);
        content.addView(admin, LayoutHelper.createFrame(s(58), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(top - 34), s(26), 0));
        ImageView icon = cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER);
        content.addView(icon, LayoutHelper.createFrame(s(69), s(69), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(15), 0));
    }

    private void addRightMessage(Context context, int top) {
        TextView admin = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        admin.setGravity(Gravity.CENTER);
        content.addView(admin, LayoutHelper.createFrame(s(58), s(24), Gravity.RIGHT | Gravity.TOP, 0, s(top - 34), s(26), 0));
        ImageView icon = cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER);
        content.addView(icon, LayoutHelper.createFrame(s(69), s(69), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(15), 0));

        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.RIGHT | Gravity.TOP, 0, s(top + 24), s(91), 0));
        bubble.addView(cutImage(context, R.drawable.im_chat_bubble_out, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView body = text(context, StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        body.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        bubble.addView(body, LayoutHelper.createFrame(s(70), s(30), Gravity.LEFT | Gravity.BOTTOM, s(15), 0, 0, s(5)));
    }

    private void addRuntimeLongPressPanel(Context context, FrameLayout popup, ArrayList<String> items, ArrayList<Integer> icons) {
        final int rowHeightDp = 39;
        final int paddingDp = 3;
        final int panelWidthDp = 142;
        final int panelHeightDp = rowHeightDp * items.size() + paddingDp * 4;

        int anchorLeftDp = hasLongPressAnchor() ? (longPressAnchorLeftPx + longPressAnchorRightPx) / 6 : 188;
        int anchorTopDp = hasLongPressAnchor() ? longPressAnchorTopPx / 3 : 300;
        int anchorBottomDp = hasLongPressAnchor() ? longPressAnchorBottomPx / 3 : 340;

        // Place the menu above the anchor, or below it when there is no room above.
        int x = Math.max(6, Math.min(227, anchorLeftDp - panelWidthDp / 2));
        int y = anchorTopDp - panelHeightDp - 8;
        if (y < 108) {
            y = anchorBottomDp + 8;
        }
        y = Math.max(108, Math.min(730 - panelHeightDp, y));

        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 9, 0xff666666));
        panel.setElevation(px(8));
        panel.setClickable(true);
        popup.addView(panel, LayoutHelper.createFrame(s(panelWidthDp), s(panelHeightDp), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));

        for (int i = 0; i < items.size(); i++) {
            String label = items.get(i);
            FrameLayout row = new FrameLayout(context);
            row.setClickable(true);
            disableTapFeedback(row);
            row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(row, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(rowHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(paddingDp * 2 + i * rowHeightDp), 0, 0));

            if (StringDecoder._se_v1("").intern().equals(label)) {
                TextView bullet = text(context, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
                bullet.setGravity(Gravity.CENTER);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xffff4d4f);
                bullet.setBackground(circle);
                row.addView(bullet, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(12), 0, 0, 0));
            } else {
                row.addView(cutImage(context, icons.get(i), ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(12), 0, 0, 0));
            }

            TextView option = text(context, label, 17, 0xff000000, true);
            option.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            option.setSingleLine(true);
            row.addView(option, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(45), 0, s(8), 0));
        }

        if (longPressRecallSubMenuVisible && canRecallCurrentGroupMessage()) {
            int recallRowIndex = items.indexOf(StringDecoder._se_v1("").intern());
            addRuntimeRecallStatusPanel(context, popup, x, y, panelWidthDp, recallRowIndex, rowHeightDp);
        }
    }

    private void addRuntimeMenuItem(ArrayList<String> items, ArrayList<Integer> icons, String label, int iconRes) {
        if (StringDecoder._se_v1("").intern().equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        items.add(label);
        icons.add(iconRes);
    }

    private void addRuntimeRecallStatusPanel(Context context, FrameLayout popup, int mainX, int mainY, int mainWidthDp, int rowIndex, int rowHeightDp) {
        if (rowIndex < 0) {
            return;
        }
        final int panelWidthDp = 62;
        final int itemHeightDp = 36;
        final int panelHeightDp = 76;
        // Open to the right of the main panel, or to its left when it would leave the screen.
        int x = mainX + mainWidthDp + 5;
        if (x + panelWidthDp > 371) {
            x = Math.max(4, mainX - panelWidthDp - 5);
        }
        int y = mainY + 6 + rowIndex * rowHeightDp;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 8, 0xff666666));
        panel.setElevation(px(9));
        panel.setClickable(true);
        popup.addView(panel, LayoutHelper.createFrame(s(panelWidthDp), s(panelHeightDp), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        String[] labels = {"", ""};
        for (int i = 0; i < 2; i++) {
            final String label = labels[i];
            TextView item = text(context, label, 16, 0xff000000, true);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            disableTapFeedback(item);
            item.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(item, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(itemHeightDp), Gravity.TOP, 0, s(2 + i * itemHeightDp), 0, 0));
        }
    }

    private void addSelectedImageToEmoji(Context context) {
        GroupMessageItem current = currentSelectedGroupMessageItem();
        if (!isImageLongPressMode() || current == null || current.sourceMessage == null || !current.hasImageMedia()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        File source = localImageFile(current.sourceMessage);
        if (source == null || !source.exists() || source.length() <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        TLRPC.Document document = messageImageDocument(current.sourceMessage);
        String mimeType = document == null ? StringDecoder._se_v1("").intern() : document.mime_type;
        groupEmojiCategory = 1;
        openInputPanel(2);
        longPressMode = 0;
        clearLongPressAnchor();
        rebuild(context);
        saveGroupCustomEmojiFromFile(context, source, mimeType);
    }

    private void addSenderHeader(Context context, FrameLayout host, GroupMessageItem item, boolean outgoing, int topDp) {
        int boxTop = topDp - 22;
        FrameLayout header = new FrameLayout(context);
        host.addView(header, LayoutHelper.createFrame(s(274), s(20), Gravity.TOP | (outgoing ? Gravity.RIGHT : Gravity.LEFT), outgoing ? 0 : s(12), s(boxTop), outgoing ? s(12) : 0, 0));

        String role = senderRoleLabel(item, outgoing);
        boolean showRole = groupAdminBadgeVisible && (StringDecoder._se_v1("").intern().equals(role) || StringDecoder._se_v1("").intern().equals(role));
        TextView badge = text(context, role, 9, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(roundRect(roleBadgeColor(role), 5, 0));

        TextView nameView = text(context, firstNonEmpty(item == null ? "" : item.senderName, outgoing ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()), 14, 0xff000000, true);
        nameView.setGravity((outgoing ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        nameView.setSingleLine(false);
        nameView.setMaxLines(2);
        nameView.setEllipsize(null);

        if (!showRole) {
            header.addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | (outgoing ? Gravity.RIGHT : Gravity.LEFT)));
        } else if (outgoing) {
            header.addView(badge, LayoutHelper.createFrame(s(36), s(16), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(8), 0));
            header.addView(nameView, LayoutHelper.createFrame(s(210), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(64), 0));
        } else {
            header.addView(badge, LayoutHelper.createFrame(s(36), s(16), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(8), 0, 0, 0));
            header.addView(nameView, LayoutHelper.createFrame(s(210), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(64), 0, 0, 0));
        }
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View view = new View(parent.getContext());
        view.setBackgroundColor(color);
        addView(parent, view, 375, 1, 0, y);
    }

    private void addSmallPopupText(Context context, FrameLayout popup, String label, int top) {
        TextView tv = text(context, label, 16, 0xff000000, true);
        tv.setGravity(Gravity.CENTER);
        popup.addView(tv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(21), Gravity.LEFT | Gravity.TOP, 0, s(top), 0, 0));
    }

    private void addTransferMessageContent(Context context, FrameLayout host, GroupMessageItem item, int maxImageDp, int cardTopDp) {
        TransferPayload payload = item.transferPayload();
        if (payload == null) {
            return;
        }
        int replyInsetDp = item.hasReplySummary() ? 38 : 0;
        int cardHeightDp = Math.max(88, cardTopDp - replyInsetDp);

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffff9f18, 12, 0));
        card.setElevation(px(2));
        host.addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(cardHeightDp), Gravity.LEFT | Gravity.TOP, 0, s(replyInsetDp), 0, 0));

        card.addView(cutImage(context, R.drawable.im_transfer_card_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(38), s(36), Gravity.LEFT | Gravity.TOP, s(14), s(16), 0, 0));

        TextView amount = text(context, payload.amountDisplay, 13, 0xffffffff, true);
        amount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(amount, LayoutHelper.createFrame(s(maxImageDp - 66), s(28), Gravity.LEFT | Gravity.TOP, s(62), s(14), s(8), 0));

        TextView status = text(context, payload.displayStatusLine(item.outgoing), 10, 0xffffffff, false);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(s(maxImageDp - 66), s(24), Gravity.LEFT | Gravity.TOP, s(62), s(42), s(8), 0));

        View both = new View(context);
        both.setBackgroundColor(0x26ffffff);
        card.addView(both, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(26), Gravity.LEFT | Gravity.BOTTOM));

        TextView footer = text(context, StringDecoder._se_v1("").intern(), 10, 0xfffff3dc, false);
        footer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(footer, LayoutHelper.createFrame(s(108), s(24), Gravity.LEFT | Gravity.BOTTOM, s(12), 0, 0, s(1)));

        TextView date = text(context, item.timeText, 10, 0xffffffff, false);
        date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        card.addView(date, LayoutHelper.createFrame(s(62), s(24), Gravity.RIGHT | Gravity.BOTTOM, 0, 0, s(12), s(1)));
    }

    private void addView(FrameLayout parent, View view, int width, int height, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    private int[] adminLongPressMenuBoundsPx(int mode) {
        if (mode == 3) {
            return new int[]{};
        }
        if (mode == 4) {
            return new int[]{};
        }
        return new int[]{};
    }

    private static final int ANCHORED_MENU_EDGE_GAP = 18;
    private static final int ANCHORED_MENU_POINTER_TOUCH_GAP = 12;
    private static final int LONG_PRESS_ADMIN = 1;
    private static final int LONG_PRESS_ADMIN_LEFT = 2;
    private static final int LONG_PRESS_MEMBER = 3;
    private static final int LONG_PRESS_MEMBER_LEFT = 4;

    private int[] adminLongPressMenuOffsetPx(int itemCount) {
        if (!hasLongPressAnchor()) return new int[]{0, 0};
        int[] bounds = adminLongPressMenuBoundsPx(itemCount);
        int naturalLeft = bounds[0];
        int naturalTop = bounds[1];
        int naturalWidth = bounds[2];
        int naturalHeight = bounds[3];
        int naturalRight = bounds[4];
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        int maxLeft = Math.max(ANCHORED_MENU_EDGE_GAP, 1107 - naturalWidth);
        int top = anchoredLongPressMenuTopPx(naturalHeight, 330, Math.max(330, 2182 - naturalHeight));
        // Wider menus are centred on the anchor, narrow ones end at it
        int idealLeft = itemCount >= 3 ? anchorCenterX - naturalWidth / 2 : anchorCenterX - (naturalRight - naturalLeft);
        int left = clampPx(idealLeft, ANCHORED_MENU_EDGE_GAP, maxLeft);
        return new int[]{left - naturalLeft, top - naturalTop};
    }

    private int adminLongPressState() {
        return longPressMode == LONG_PRESS_ADMIN ? 1 : longPressMode == LONG_PRESS_ADMIN_LEFT ? 2 : longPressMode == LONG_PRESS_MEMBER ? 3 : longPressMode == LONG_PRESS_MEMBER_LEFT ? 4 : 1;
    }

    private void alignAdminLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int itemCount, int dx, int dy) {
        if (!hasLongPressAnchor()) return;
        int[] bounds = adminLongPressMenuBoundsPx(itemCount);
        int top = bounds[1] + dy;
        int bottom = bounds[3] + top;
        int left = bounds[0] + dx;
        int right = bounds[2] + left;
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (itemCount < 3 && isAdminLongPressTopPointerSlice(slice)) {
                int pointerX = clampPx(anchorCenterX - slice.widthPx / 2, left + ANCHORED_MENU_EDGE_GAP, right - slice.widthPx - ANCHORED_MENU_EDGE_GAP);
                // Menu sits above the anchor: pointer goes to its bottom edge, flipped downwards
                boolean triangleBelow = bottom < longPressAnchorTopPx;
                int pointerY = triangleBelow ? bottom - slice.heightPx : top;
                slice.view.setRotation(triangleBelow ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                break;
            }
            if (isAdminLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void alignMemberLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int itemCount, int dx, int dy) {
        if (!hasLongPressAnchor()) return;
        int[] bounds = memberLongPressMenuBoundsPx(itemCount);
        int top = bounds[1] + dy;
        int bottom = bounds[3] + top;
        int left = bounds[0] + dx;
        int right = bounds[2] + left;
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (itemCount < 3 && isMemberLongPressTopPointerSlice(slice)) {
                int pointerX = clampPx(anchorCenterX - slice.widthPx / 2, left + ANCHORED_MENU_EDGE_GAP, right - slice.widthPx - ANCHORED_MENU_EDGE_GAP);
                // Menu sits above the anchor: pointer goes to its bottom edge, flipped downwards
                boolean triangleBelow = bottom < longPressAnchorTopPx;
                int pointerY = triangleBelow ? bottom - slice.heightPx : top;
                slice.view.setRotation(triangleBelow ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                break;
            }
            if (isMemberLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                break;
            }
        }
    }

    private int anchoredLongPressMenuTopPx(int menuHeight, int minTop, int maxTop) {
        int anchorCenterY = (longPressAnchorTopPx + longPressAnchorBottomPx) / 2;
        boolean openFromTop = anchorCenterY <= (minTop + 2200) / 2;
        int gap = ANCHORED_MENU_POINTER_TOUCH_GAP;
        int belowTop = longPressAnchorBottomPx + gap;
        int aboveTop = longPressAnchorTopPx - menuHeight - gap;
        int top = openFromTop ? belowTop : aboveTop;
        // Switch sides only when the other side fits completely
        if (top < minTop || top > maxTop) {
            int alternateTop = openFromTop ? aboveTop : belowTop;
            if (alternateTop >= minTop && alternateTop <= maxTop) {
                top = alternateTop;
            }
        }
        return clampPx(top, minTop, maxTop);
    }

    private void applyAdminRecallSubMenuVisibility(List<GatSliceStateRenderer.RenderedSlice> renderedSlices) {
        if (longPressRecallSubMenuVisible || renderedSlices == null) return;
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (!isAdminRecallSubMenuSlice(slice)) continue;
            slice.view.setVisibility(View.GONE);
            slice.view.setClickable(false);
        }
    }

    private boolean applyCachedGroupMemberVisibility() {
        String groupId = currentGroupId();
        Boolean cachedVisible = GatGroupManagementActivity.cachedMemberVisible(groupId, chatId);
        if (cachedVisible == null || groupMemberVisible == cachedVisible) return false;
        groupMemberVisible = cachedVisible;
        return true;
    }

    private void applyGroupMessagesRemoval(List<Integer> ids, TLObject response) {
        if (ids == null || ids.isEmpty()) return;
        rememberRemovedGroupMessageIds(ids);
        for (Integer messageId : ids) {
            if (messageId == null) continue;
            String messageIdText = String.valueOf(messageId);
            removeGroupMessageId(groupMessages, messageIdText);
            removeGroupMessageId(locallyConfirmedGroupMessages, messageIdText);
        }
        groupHistorySignature = groupHistorySignature(groupMessages);
        if (response instanceof TLRPC.TL_messages_affectedMessages) {
            TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
            TLRPC.InputPeer peer = inputPeerForCurrentGroup();
            if (peer instanceof TLRPC.TL_inputPeerChannel) {
                MessagesController.getInstance(UserConfig.selectedAccount).processNewChannelDifferenceParams(affected.pts, affected.pts_count, peer.channel_id);
            } else {
                MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
            }
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        if (root != null && !isImagePreviewVisible()) rebuild(root.getContext());
    }

    private boolean applyGroupProfileData(JSONObject json) {
        JSONObject data = json.optJSONObject(StringDecoder._se_v1("").intern());
        if (data == null) data = json.optJSONObject(StringDecoder._se_v1("").intern());
        if (data == null) data = json;
        boolean changed = false;
        String name = trimJsonString(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (TextUtils.isEmpty(name)) name = trimJsonString(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, groupTitle)) {
            groupTitle = name;
            changed = true;
        }
        long ownerUserId = data.optLong(StringDecoder._se_v1("").intern(), groupOwnerUserId);
        if (ownerUserId != groupOwnerUserId) {
            groupOwnerUserId = ownerUserId;
            changed = true;
        }
        String dataNickname = data.optString(StringDecoder._se_v1("").intern(), "");
        String nicknameKey = StringDecoder._se_v1("").intern();
        String nickname = firstNonEmpty(
            dataNickname,
            json.optString(nicknameKey, "")
        );
        if (!TextUtils.equals(nickname, currentUserGroupNickname)) {
            currentUserGroupNickname = nickname;
            refreshOutgoingGroupMessageNames();
            changed = true;
        }
        int memberCount = data.optInt(StringDecoder._se_v1("").intern(), 0);
        if (memberCount <= 0) memberCount = data.optInt(StringDecoder._se_v1("").intern(), 0);
        if (memberCount > 0 && memberCount != groupMemberCount) {
            groupMemberCount = memberCount;
            changed = true;
        }
        String noticeText = extractGroupNotice(json, data);
        if (!TextUtils.equals(noticeText, groupNoticeText)) {
            groupNoticeText = noticeText;
            changed = true;
        }
        JSONObject currentUser = json.optJSONObject(StringDecoder._se_v1("").intern());
        JSONObject currentGroupUser = json.optJSONObject(StringDecoder._se_v1("").intern());
        HashMap<Long, String> roles = new HashMap<>();
        HashMap<Long, String> nicknames = new HashMap<>();
        JSONArray memberUsers = json.optJSONArray(StringDecoder._se_v1("").intern());
        String roleKey = StringDecoder._se_v1("").intern();
        if (memberUsers != null) {
            for (int i = 0; i < memberUsers.length(); i++) {
                JSONObject member = memberUsers.optJSONObject(i);
                if (member == null) continue;
                long memberUserId = member.optLong(StringDecoder._se_v1("").intern(), 0L);
                long memberAccountId = member.optLong(StringDecoder._se_v1("").intern(), memberUserId);
                if (memberAccountId <= 0L) continue;
                roles.put(memberAccountId, groupRoleLabel(member.optString(roleKey, "")));
                String memberNickname = firstNonEmpty(
                    member.optString(StringDecoder._se_v1("").intern(), ""),
                    member.optString(nicknameKey, ""),
                    member.optString(StringDecoder._se_v1("").intern(), "")
                );
                if (!TextUtils.isEmpty(memberNickname)) {
                    nicknames.put(memberAccountId, memberNickname);
                }
            }
        }
        if (!groupMemberRoleLabels.equals(roles)) {
            groupMemberRoleLabels.clear();
            groupMemberRoleLabels.putAll(roles);
            changed = true;
        }
        if (!groupMemberNicknameLabels.equals(nicknames)) {
            groupMemberNicknameLabels.clear();
            groupMemberNicknameLabels.putAll(nicknames);
            refreshGroupMessageNames();
            changed = true;
        }
        String roleLabel = groupRoleLabel(firstNonEmpty(
            data.optString(roleKey, ""),
            currentUser == null ? "" : currentUser.optString(roleKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(roleKey, "")
        ));
        if (!TextUtils.equals(roleLabel, currentUserGroupRoleLabel)) {
            currentUserGroupRoleLabel = roleLabel;
            changed = true;
        }
        String statusKey = StringDecoder._se_v1("").intern();
        String memberStatus = firstNonEmpty(
            data.optString(statusKey, ""),
            data.optString(StringDecoder._se_v1("").intern(), ""),
            currentUser == null ? "" : currentUser.optString(statusKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(statusKey, ""),
            StringDecoder._se_v1("").intern()
        );
        String dataJoinRequestStatus = data.optString(StringDecoder._se_v1("").intern(), "");
        String joinRequestKey = StringDecoder._se_v1("").intern();
        String joinRequestStatus = firstNonEmpty(
            dataJoinRequestStatus,
            currentUser == null ? "" : currentUser.optString(joinRequestKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(joinRequestKey, "")
        );
        String rejectReasonKey = StringDecoder._se_v1("").intern();
        String rejectReason = firstNonEmpty(
            data.optString(rejectReasonKey, ""),
            currentUser == null ? "" : currentUser.optString(rejectReasonKey, ""),
            currentGroupUser == null ? "" : currentGroupUser.optString(rejectReasonKey, "")
        );
        boolean userMuted = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), false);
        String mutedKey = StringDecoder._se_v1("").intern();
        userMuted = jsonBoolean(currentUser, mutedKey, jsonBoolean(data, mutedKey, userMuted));
        String dissolvedKey = StringDecoder._se_v1("").intern();
        boolean dissolved = jsonBoolean(currentUser, dissolvedKey, dissolvedKey.equals(memberStatus));
        String dataSendMessageKey = StringDecoder._se_v1("").intern();
        String sendMessageKey = StringDecoder._se_v1("").intern();
        boolean canSendMessage = jsonBoolean(currentUser, sendMessageKey, jsonBoolean(data, dataSendMessageKey, jsonBoolean(currentGroupUser, sendMessageKey, true)));
        String sendCardKey = StringDecoder._se_v1("").intern();
        boolean sendCardEnabled = jsonBoolean(data, sendCardKey, groupSendCardEnabled);
        String sendCardSwitchKey = StringDecoder._se_v1("").intern();
        sendCardEnabled = jsonBoolean(data, sendCardSwitchKey, sendCardEnabled);
        sendCardEnabled = jsonBoolean(currentGroupUser, sendCardKey, sendCardEnabled);
        sendCardEnabled = jsonBoolean(currentGroupUser, sendCardSwitchKey, sendCardEnabled);
        boolean adminBadgeVisible = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupAdminBadgeVisible);
        adminBadgeVisible = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), adminBadgeVisible);
        boolean inviteNoticeEnabled = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupInviteNoticeEnabled);
        boolean reduceNoticeEnabled = jsonBoolean(currentGroupUser, StringDecoder._se_v1("").intern(), groupMemberReduceNoticeEnabled);
        String memberVisibleKey = StringDecoder._se_v1("").intern();
        boolean memberVisible = jsonBoolean(data, memberVisibleKey, groupMemberVisible);
        String memberVisibleSwitchKey = StringDecoder._se_v1("").intern();
        memberVisible = jsonBoolean(data, memberVisibleSwitchKey, memberVisible);
        memberVisible = jsonBoolean(currentGroupUser, memberVisibleKey, memberVisible);
        memberVisible = jsonBoolean(currentGroupUser, memberVisibleSwitchKey, memberVisible);
        boolean hideMemberCount = resolveHideMemberCountSetting(data, currentGroupUser);
        Boolean cachedMemberVisible = GatGroupManagementActivity.cachedMemberVisible(currentGroupId(), chatId);
        if (cachedMemberVisible != null) {
            memberVisible = cachedMemberVisible;
        }
        if (!TextUtils.equals(memberStatus, groupMemberStatus)) {
            groupMemberStatus = memberStatus;
            changed = true;
        }
        if (!TextUtils.equals(joinRequestStatus, groupJoinRequestStatus)) {
            groupJoinRequestStatus = joinRequestStatus;
            changed = true;
        }
        if (!TextUtils.equals(rejectReason, groupRejectReason)) {
            groupRejectReason = rejectReason;
            changed = true;
        }
        if (groupUserMuted != userMuted) {
            groupUserMuted = userMuted;
            changed = true;
        }
        if (groupDissolved != dissolved) {
            groupDissolved = dissolved;
            changed = true;
        }
        if (groupCanSendMessage != canSendMessage) {
            groupCanSendMessage = canSendMessage;
            changed = true;
        }
        if (groupSendCardEnabled != sendCardEnabled) {
            groupSendCardEnabled = sendCardEnabled;
            changed = true;
        }
        if (groupAdminBadgeVisible != adminBadgeVisible) {
            groupAdminBadgeVisible = adminBadgeVisible;
            changed = true;
        }
        if (groupInviteNoticeEnabled != inviteNoticeEnabled) {
            groupInviteNoticeEnabled = inviteNoticeEnabled;
            changed = true;
        }
        if (groupMemberReduceNoticeEnabled != reduceNoticeEnabled) {
            groupMemberReduceNoticeEnabled = reduceNoticeEnabled;
            changed = true;
        }
        if (groupMemberVisible != memberVisible) {
            groupMemberVisible = memberVisible;
            changed = true;
        }
        if (groupHideMemberCount != hideMemberCount) {
            groupHideMemberCount = hideMemberCount;
            changed = true;
        }
        if (isGroupAccessBlocked()) {
            groupErrorText = groupAccessStateText();
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
        }
        return changed;
    }

    private void applyKeyboardInsetToInputStack() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            lp.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
            content.setLayoutParams(lp);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            lp.bottomMargin = inputStackBottomMarginPx(inputBarBottomOffsetDp());
            inputBarView.setLayoutParams(lp);
        }
    }

    private void applyNativeGroupLoadedMessages(ArrayList<MessageObject> messageObjects, boolean fromCache, int guid) {
        boolean needRebuild = groupHistoryLoading || !groupHistoryLoaded;
        String previousSignature = groupHistorySignature(groupMessages);
        String previousError = groupErrorText;
        boolean previousSuppress = suppressNativeGroupRefresh;
        groupHistoryLoading = false;
        groupHistoryLoaded = true;
        suppressNativeGroupRefresh = true;
        applyNativeGroupMessageItems(groupItemsFromNativeObjects(messageObjects, StringDecoder.decodeString("").intern()), StringDecoder.decodeString("").intern() + fromCache + StringDecoder.decodeString("").intern() + guid, false);
        seedGroupMessagesFromDialogCache(StringDecoder.decodeString("").intern() + guid, false);
        suppressNativeGroupRefresh = previousSuppress;
        boolean changed = needRebuild
                || !TextUtils.equals(previousSignature, groupHistorySignature(groupMessages))
                || !TextUtils.equals(previousError, groupErrorText);
        if (changed && !previousSuppress && root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyNativeGroupMessageBubbleBackground(Context context, FrameLayout bubble, boolean outgoing, boolean media) {
        Theme.createChatResources(context, false);
        Theme.MessageDrawable drawable = new Theme.MessageDrawable(media ? 1 : 0, outgoing, false);
        bubble.setBackground(drawable);
        bubble.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.max(1, right - left);
            int height = Math.max(1, bottom - top);
            drawable.setTop(0, width, height, false, false);
            drawable.setBounds(0, 0, width, height);
        });
    }

    private void applyNativeGroupMessageItems(ArrayList<GroupMessageItem> items, String source, boolean newMessages) {
        reconcileOutgoingGroupReadState(items);
        String logPrefix = StringDecoder.decodeString("").intern();
        String logTag = StringDecoder.decodeString("").intern();
        if (items == null || items.isEmpty()) {
            String previousError = groupErrorText;
            groupErrorText = "";
            logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern() + (!TextUtils.isEmpty(previousError)));
            if ((!TextUtils.isEmpty(previousError) || (groupHistoryLoaded && groupMessages.isEmpty())) && root != null && !isImagePreviewVisible() && !suppressNativeGroupRefresh) {
                rebuild(root.getContext());
            }
            return;
        }
        Collections.sort(items, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        String previousSignature = groupHistorySignature(groupMessages);
        String previousError = groupErrorText;
        int beforeSize = groupMessages.size();
        int inserted = 0;
        for (GroupMessageItem item : items) {
            if (upsertGroupMessageItem(item)) {
                inserted++;
            }
        }
        Collections.sort(groupMessages, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        groupHistorySignature = groupHistorySignature(groupMessages);
        groupErrorText = "";
        boolean changed = !TextUtils.equals(previousSignature, groupHistorySignature) || !TextUtils.isEmpty(previousError);
        if (changed) {
            syncGroupDialogPreviewFromVisibleMessages();
            markCurrentGroupRead(false);
        }
        logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern() + items.size() + StringDecoder.decodeString("").intern() + inserted + StringDecoder.decodeString("").intern() + beforeSize + StringDecoder.decodeString("").intern() + groupMessages.size() + StringDecoder.decodeString("").intern() + newMessages + StringDecoder.decodeString("").intern() + changed);
        if (changed && suppressNativeGroupRefresh) {
            logGroupChatDetail(logTag, logPrefix + source + StringDecoder.decodeString("").intern());
        } else if (changed && root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyNativeGroupNewMessages(ArrayList<MessageObject> messageObjects) {
        String source = StringDecoder.decodeString("").intern();
        applyNativeGroupMessageItems(groupItemsFromNativeObjects(messageObjects, source), source, true);
    }

    private void applySuccessfulGroupTextSend(Context context, String text, long randomId, TLObject response, int replyToMessageId, String replyQuoteText) {
        TLRPC.Message sentMessage = groupMessageFromUpdates(response, randomId);
        if (sentMessage != null && replyToMessageId > 0 && sentMessage.reply_to == null) {
            attachLocalGroupReplyHeader(sentMessage, replyToMessageId, replyQuoteText);
        }
        if (sentMessage == null || TextUtils.isEmpty(sentMessage.message)) {
            sentMessage = createLocalConfirmedGroupTextMessage(text, randomId, response, replyToMessageId, replyQuoteText);
        }
        if (sentMessage.dialog_id == 0) {
            sentMessage.dialog_id = currentGroupDialogId();
        }
        normalizeOutgoingGroupMessageUnread(sentMessage);
        GroupMessageItem localItem = groupMessageItemFrom(sentMessage);
        if (localItem == null) {
            return;
        }
        rememberLocallyConfirmedGroupMessage(localItem);
        groupHistorySignature = groupHistorySignature(groupMessages);
        updateGroupDialogPreview(sentMessage);
    }

    private void attachGatLockButton() {
        if (root == null) {
            return;
        }
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

    private void attachLocalGroupReplyHeader(TLRPC.Message message, int replyToMessageId, String quoteText) {
        if (message == null || replyToMessageId <= 0) {
            return;
        }
        TLRPC.TL_messageReplyHeader replyHeader = new TLRPC.TL_messageReplyHeader();
        replyHeader.reply_to_msg_id = replyToMessageId;
        replyHeader.flags |= 16;
        if (!TextUtils.isEmpty(quoteText)) {
            replyHeader.quote = true;
            replyHeader.quote_text = quoteText;
            replyHeader.flags |= 64;
        }
        message.reply_to = replyHeader;
        message.flags |= 8;
    }

    private void bindAdminLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == 1) {
            bindMemberLongPressAction(slices, 298, 622, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 746, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 870, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 993, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 1116, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 2) {
            bindMemberLongPressAction(slices, 298, 622, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 746, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 870, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 993, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 298, 1116, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 3) {
            bindMemberLongPressAction(slices, 124, 481, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 595, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 710, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 824, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 123, 938, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1052, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1167, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1281, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 506, 573, 139, 69, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 506, 641, 139, 69, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 4) {
            bindMemberLongPressAction(slices, 124, 483, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 593, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 710, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 823, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 123, 936, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1049, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1158, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 124, 1271, 306, 109, StringDecoder.decodeString("").intern());
        }
    }

    private void bindMemberGroupSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int sliceId, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index == sliceId) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }
    }

    private void bindMemberLongPressAction(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, String action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.centerIn(x, y, width, height)) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> onLongPressMenuClicked(root.getContext(), action));
            }
        }
    }

    private void bindMemberLongPressBackgroundSlice(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(0, 0, 1125, 2436)) {
                slice.view.setClickable(true);
                slice.view.setOnTouchListener((view, event) -> {
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // Map the touch onto the 1125x2436 reference image; the top-left area closes the screen.
                    float pngX = event.getX() * 1125f / Math.max(1, view.getWidth());
                    float pngY = event.getY() * 2436f / Math.max(1, view.getHeight());
                    if (pngX >= 18 && pngX <= 173 && pngY >= 170 && pngY <= 290) {
                        finishFragment();
                    } else {
                        longPressMode = 0;
                        rebuild(root.getContext());
                    }
                    return true;
                });
                return;
            }
        }
    }

    private void bindMemberLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == 7) {
            bindMemberLongPressAction(slices, 302, 624, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 302, 748, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 302, 876, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 8) {
            bindMemberLongPressAction(slices, 297, 624, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 748, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 296, 872, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 297, 995, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 5) {
            bindMemberLongPressAction(slices, 151, 479, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 593, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 708, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 822, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 150, 936, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1050, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1165, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1279, 306, 109, StringDecoder.decodeString("").intern());
        } else if (longPressMode == 6) {
            bindMemberLongPressAction(slices, 151, 464, 305, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 574, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 691, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 804, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 150, 917, 307, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1030, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1139, 306, 109, StringDecoder.decodeString("").intern());
            bindMemberLongPressAction(slices, 151, 1252, 306, 109, StringDecoder.decodeString("").intern());
        }
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int width, int height, boolean outgoing) {
        bindTelegramImage(imageView, message, width, height, outgoing, false);
    }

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

    private void buildLongPressOverlay(Context context) {
        if (longPressOverlay != null && longPressOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) longPressOverlay.getParent()).removeView(longPressOverlay);
        }
        longPressOverlay = new FrameLayout(context);
        longPressOverlay.setClipChildren(false);
        longPressOverlay.setClipToPadding(false);
        longPressOverlay.setClickable(true);
        longPressOverlay.setOnClickListener(v -> dismissLongPressOverlay(context));
        root.addView(longPressOverlay, LayoutHelper.createFrame(-1, -1.0F));
        if (shouldDimLongPress()) {
            View overlay = new View(context);
            overlay.setBackgroundColor(0x99ffffff);
            overlay.setClickable(false);
            longPressOverlay.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));
        }

        if (shouldUseRealGroupData()) {
            buildRuntimeLongPressMenu(context, longPressOverlay);
        } else if (isAdminLongPressMode()) {
            if (!canShowRecallStatusSubMenu()) {
                longPressRecallSubMenuVisible = false;
            }
            buildAdminLongPressSliceOverlay(context, longPressOverlay);
        } else if (isMemberLongPressMode()) {
            buildMemberLongPressSliceOverlay(context, longPressOverlay);
        } else {
        switch (longPressMode) {
            case 1:
                addLongPressIncomingTextTarget(context, longPressOverlay, 98, 215);
                addLongPressShortMenu(context, longPressOverlay, 90, 289, R.drawable.im_chat_longpress_panel_short5,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji, R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall});
                break;
            case 2:
                addLongPressImageTarget(context, longPressOverlay, 98, 393);
                addLongPressShortMenu(context, longPressOverlay, 93, 504, R.drawable.im_chat_longpress_panel_short5,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji, R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall});
                break;
            case 3:
                addLongPressOutgoingTextTarget(context, longPressOverlay, 173, 300);
                addLongPressFullMenu(context, longPressOverlay, 44, 219,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        true);
                break;
            case 4:
                addLongPressImageTarget(context, longPressOverlay, 177, 298);
                addLongPressFullMenu(context, longPressOverlay, 38, 213,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_save, R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 5:
                addLongPressOutgoingTextTarget(context, longPressOverlay, 173, 300);
                addLongPressFullMenu(context, longPressOverlay, 44, 219,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward, R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 6:
                addLongPressImageTarget(context, longPressOverlay, 177, 298);
                addLongPressFullMenu(context, longPressOverlay, 38, 213,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_save, R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin, R.drawable.im_chat_longpress_icon_delete},
                        false);
                break;
            case 7:
                addLongPressIncomingTextTarget(context, longPressOverlay, 98, 215);
                addLongPressShortMenu(context, longPressOverlay, 90, 288, R.drawable.im_chat_longpress_panel_short3,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete});
                break;
            case 8:
                addLongPressImageTarget(context, longPressOverlay, 98, 393);
                addLongPressShortMenu(context, longPressOverlay, 93, 504, R.drawable.im_chat_longpress_panel_short4,
                        new String[]{StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()},
                        new int[]{R.drawable.im_chat_longpress_icon_copy, R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply, R.drawable.im_chat_longpress_icon_delete});
                break;
            default:
                break;
        }
        }

    }

    private void buildMemberGroupSliceState(Context context, int state) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        if (state == 4) {
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 3);
        }
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberGroupPageState(root, context, state);

        if (state == 3) {
            bindMemberGroupSlice(slices, 20, () -> finishFragment());
            bindMemberGroupSlice(slices, 19, () -> presentFragment(
                    newGroupInfoActivity().setInitialModeForQa(
                            StringDecoder._se_v1("").intern())));
            bindMemberGroupSlice(slices, 14, () -> {
                memberPopup = true;
                closeInputPanel();
                rebuild(context);
            });
            bindMemberGroupSlice(slices, 4, () ->
                    presentFragment(newGroupRedPacketActivity(7)));
            bindMemberGroupSlice(slices, 5, () ->
                    presentFragment(newGroupTransferActivity(0)));
        } else if (state == 4) {
            bindMemberGroupSlice(slices, 5, () -> {
                memberPopup = false;
                openInputPanel(1);
                rebuild(context);
            });
            bindMemberGroupSlice(slices, 1, () -> submitGroupReport(context));
            GatSliceStateRenderer.addClickPx(root, 327, 761, 219, 105,
                    () -> submitGroupReport(context));
        }
    }

    private void buildMemberLongPressSliceOverlay(Context context, FrameLayout container) {
        int state = memberLongPressState();
        int[] off = memberLongPressMenuOffsetPx(state);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressMenuOverlay(container, context, state, off[0], off[1]);
        alignMemberLongPressPointer(slices, state, off[0], off[1]);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberLongPressSliceState(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressState(root, context, memberLongPressState());
        bindMemberLongPressBackgroundSlice(slices);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberPopup(Context context) {
        if (memberGroupPsdMode) {
            buildMemberReportPopup(context);
            return;
        }

        if (adminGroupPsdMode && adminGroupSimplePopup) {
            buildAdminSimplePopup(context);
            return;
        }

        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> {
            memberPopup = false;
            rebuild(context);
        });
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));

        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        overlay.addView(mask, LayoutHelper.createFrame(-1, -1.0F));

        int groupAreaTop = groupMessageAreaTopDp();

        addLeftAvatar(context, 79);
        addRightMessage(context, 229);

        FrameLayout card = new FrameLayout(context);
        overlay.addView(card, LayoutHelper.createFrame(s(96), s(151), Gravity.LEFT | Gravity.TOP,
                s(95), s(groupAreaTop + 118), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_popup_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));

        overlay.addView(cutImage(context, R.drawable.im_group_popup_triangle_left, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(16), s(14), Gravity.LEFT | Gravity.TOP,
                        s(83), s(groupAreaTop + 175), 0, 0));

        addPopupRow(context, card, new StringBuilder(StringDecoder._se_v1("").intern()).append(popupMemberNickname).toString(), 14, 0, false);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 54, 0, true);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 96, 0, false);

        FrameLayout submenu = new FrameLayout(context);
        overlay.addView(submenu, LayoutHelper.createFrame(s(44), s(54), Gravity.LEFT | Gravity.TOP,
                s(197), s(groupAreaTop + 159), 0, 0));
        submenu.addView(cutImage(context, R.drawable.im_group_popup_sub_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));
        overlay.addView(cutImage(context, R.drawable.im_group_popup_sub_triangle, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(13), s(14), Gravity.LEFT | Gravity.TOP,
                        s(188), s(groupAreaTop + 176), 0, 0));
        addSmallPopupText(context, submenu, StringDecoder._se_v1("").intern(), 5);
        addSmallPopupText(context, submenu, StringDecoder._se_v1("").intern(), 30);

        FrameLayout muteMenu = new FrameLayout(context);
        overlay.addView(muteMenu, LayoutHelper.createFrame(s(94), s(101), Gravity.LEFT | Gravity.TOP,
                s(192), s(groupAreaTop + 226), 0, 0));
        muteMenu.setBackground(roundRect(0xffffffff, 4, 0xff777777));
        muteMenu.setElevation(px(4));
        overlay.addView(cutImage(context, R.drawable.im_group_popup_sub_triangle, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(13), s(14), Gravity.LEFT | Gravity.TOP,
                        s(218), s(groupAreaTop + 216), 0, 0));
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 13);
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 45);
        addMuteOption(context, muteMenu, StringDecoder._se_v1("").intern(), 77);
    }

    private void buildMemberReportPopup(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> {
            memberPopup = false;
            rebuild(context);
        });
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));

        View mask = new View(context);
        mask.setBackgroundColor(0x99ffffff);
        overlay.addView(mask, LayoutHelper.createFrame(-1, -1.0F));

        int groupAreaTop = groupMessageAreaTopDp();
        FrameLayout card = new FrameLayout(context);
        overlay.addView(card, LayoutHelper.createFrame(s(96), s(85), Gravity.LEFT | Gravity.TOP,
                s(95), s(groupAreaTop + 118), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_popup_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));

        overlay.addView(cutImage(context, R.drawable.im_group_popup_triangle_left, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(16), s(14), Gravity.LEFT | Gravity.TOP,
                        s(83), s(groupAreaTop + 151), 0, 0));

        addPopupRow(context, card, new StringBuilder(StringDecoder._se_v1("").intern()).append(popupMemberNickname).toString(), 13, 0, false);
        addPopupRow(context, card, StringDecoder._se_v1("").intern(), 50, 0, false);
    }

    private void buildMessageArea(Context context) {
        int groupAreaTop = groupMessageAreaTopDp();
        int messageBackground;
        if (longPressMode == 0) {
            messageBackground = Color.WHITE;
        } else if (usesLightLongPressBackground()) {
            messageBackground = 0xfff7f7f7;
        } else {
            messageBackground = 0xffededed;
        }
        content = new FrameLayout(context);
        content.setBackgroundColor(messageBackground);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        params.topMargin = AndroidUtilities.dp(s(groupAreaTop));
        params.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
        root.addView(content, params);

        String bgPath = GatChatAppearanceSettings.getBackground(currentAccount);
        if (!StringDecoder._se_v1("").intern().equals(bgPath)) {
            content.addView(GatChatAppearanceSettings.createBackgroundView(context, currentAccount, messageBackground),
                    LayoutHelper.createFrame(-1, -1.0F));
        }

        if (longPressMode != 0 && !hasLongPressAnchor()) {
            buildLongPressBaseMessages(context, groupAreaTop);
        } else if (adminGroupRedPacketVariant != 0) {
            buildAdminRedPacketFlow(context);
        } else if (memberGroupPsdMode || adminGroupPsdMode) {
            addLeftMessage(context, 79);
            addRightMessage(context, 229);
        } else if (shouldUseRealGroupData()) {
            buildDynamicGroupMessages(context);
        } else {
            addLeftAvatar(context, 79);
            addRedPacket(context, 72);
            if (adminGroupRedPacketVariant == 2) {
                addRedPacket(context, 350);
            }
            addRightMessage(context, 229);
            addLeftMessage(context, 356);
        }

    }

    private void buildMorePanel(Context c) {
        FrameLayout panel = new FrameLayout(c);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(-1, s(morePanelHeightDp()), Gravity.BOTTOM, 0, 0, 0, s(inputPanelBottomOffsetDp())));
        activeBottomPanel = panel;
        View bodyLine = new View(c);
        bodyLine.setBackgroundColor(0xff808080);
        panel.addView(bodyLine, LayoutHelper.createFrame(-1, 1, Gravity.TOP));
        addMoreItem(c, panel, R.drawable.im_chat_more_camera, StringDecoder.decodeString("").intern(), 38, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_album, StringDecoder.decodeString("").intern(), 137, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_redpacket, StringDecoder.decodeString("").intern(), 237, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_transfer, StringDecoder.decodeString("").intern(), 320, morePanelRowTopDp(0));
        addMoreItem(c, panel, R.drawable.im_chat_more_card, StringDecoder.decodeString("").intern(), 38, morePanelRowTopDp(1));
        if (!memberGroupPsdMode && (groupSendCardEnabled || currentUserCanBypassGroupCardSwitch())) {
            addMoreItem(c, panel, R.drawable.im_chat_more_card, StringDecoder.decodeString("").intern(), 137, morePanelRowTopDp(1));
            addMoreItem(c, panel, R.drawable.im_chat_more_group_card, StringDecoder.decodeString("").intern(), 237, morePanelRowTopDp(1));
        }

    }

    private void buildNotice(Context c) {
        String noticeText = currentGroupNoticeText();
        if (TextUtils.isEmpty(noticeText)) {
            stopGroupNoticeMarquee();
            return;
        }
        FrameLayout notice = new FrameLayout(c);
        notice.setClipChildren(true);
        notice.setClipToPadding(true);
        notice.setClickable(true);
        notice.setContentDescription(StringDecoder.decodeString("").intern());
        notice.setOnClickListener(v -> presentFragment(new GatGroupAnnouncementActivity().setGroupContext(currentGroupId(), chatId)));
        addView(root, notice, 375, 47, 0, 108);
        notice.addView(cutImage(c, R.drawable.im_group_announcement_bar, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(357), s(35), Gravity.LEFT | Gravity.TOP, s(9), s(6), 0, 0));
        TextView noticeTitle = text(c, StringDecoder.decodeString("").intern(), 14, 0xff2d8dce, true);
        noticeTitle.setGravity(Gravity.CENTER_VERTICAL);
        notice.addView(noticeTitle,
                LayoutHelper.createFrame(s(34), s(35), Gravity.LEFT | Gravity.TOP, s(17), s(6), 0, 0));
        TextView noticeArrow = text(c, StringDecoder.decodeString("").intern(), 22, 0xff747f7b, false);
        noticeArrow.setGravity(Gravity.CENTER);
        notice.addView(noticeArrow,
                LayoutHelper.createFrame(s(14), s(35), Gravity.LEFT | Gravity.TOP, s(345), s(6), 0, 0));
        FrameLayout marqueeTrack = new FrameLayout(c);
        marqueeTrack.setClipChildren(true);
        marqueeTrack.setClipToPadding(true);
        notice.addView(marqueeTrack,
                LayoutHelper.createFrame(s(279), s(25), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(58), 0, 0, 0));
        TextView noticeContent = text(c, noticeText, 14, 0xff747f7b, false);
        noticeContent.setSingleLine(true);
        noticeContent.setEllipsize(null);
        noticeContent.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        marqueeTrack.addView(noticeContent,
                LayoutHelper.createFrame(-2, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        startGroupNoticeMarquee(marqueeTrack, noticeContent, noticeText, StringDecoder.decodeString("").intern());
    }

    private void buildRuntimeLongPressMenu(Context c, FrameLayout panel) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        boolean self = item != null && item.outgoing;
        boolean image = item != null ? item.isImage() : isImageLongPressMode();
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        java.util.ArrayList<Integer> icons = new java.util.ArrayList<>();
        if (!self && validGroupMentionTarget(item)) {
            addRuntimeMenuItem(labels, icons, groupMentionMenuLabel(item), R.drawable.im_chat_longpress_icon_reply);
            String memberActionLabel = groupMemberRoleActionLabel(item);
            if (!TextUtils.isEmpty(memberActionLabel)) {
                addRuntimeMenuItem(labels, icons, memberActionLabel, R.drawable.im_chat_longpress_icon_multi);
            }
        }
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_copy);
        if (image) addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_add_emoji);
        if (item == null || !item.isVoiceMessage()) {
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_forward);
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_multi);
        }
        if (!self) addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_reply);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_favorite);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_pin);
        if (canRecallCurrentGroupMessage()) {
            addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_recall);
        }
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), R.drawable.im_chat_longpress_icon_delete);
        addRuntimeMenuItem(labels, icons, StringDecoder.decodeString("").intern(), 0);
        addRuntimeLongPressPanel(c, panel, labels, icons);
    }

    private void buildTopBar(Context c) {
        View topTheme = new View(c);
        topTheme.setBackgroundColor(0xfff1f1f1);
        addView(root, topTheme, 375, 50, 0, 0);
        View topBody = new View(c);
        topBody.setBackgroundColor(0xffffffff);
        addView(root, topBody, 375, 58, 0, 50);
        addSeparator(root, 50, 0xff8a8a8a);
        addSeparator(root, 108, 0xff7d7d7d);
        FrameLayout back = new FrameLayout(c);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int backSize = 48;
        int backIcon = 18;
        int backIconHeight = 23;
        int topHeight = 50;
        int topBackPadding = Math.round(5f);
        back.addView(cutImage(c, R.drawable.im_chat_back_arrow, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(s(backIcon), s(backIconHeight), Gravity.CENTER));
        addView(root, back, backSize, backSize, 8, topHeight + topBackPadding);

        TextView title = text(c, groupTitle, 21, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, title, 178, 27, 98, topHeight + Math.round(6f));
        int memberCountWidth = 160;
        int memberCountHeight = 19;
        int memberCountLeft = 108;
        int memberCountGap = 6;
        TextView memberCount = text(c, groupMemberCountText(), 15, 0xff777777, true);
        memberCount.setGravity(Gravity.CENTER);
        memberCount.setSingleLine(true);
        addView(root, memberCount, memberCountWidth, memberCountHeight,
                memberCountLeft, topHeight + memberCountGap + 28);

        FrameLayout groupInfo = new FrameLayout(c);
        groupInfo.setClickable(true);
        groupInfo.setOnClickListener(v -> presentFragment(newGroupInfoActivity()));
        TextView groupInfoLabel = text(c, StringDecoder.decodeString("").intern(), 28, 0xff000000, true);
        int infoRight = 317;
        int infoSize = 48;
        groupInfoLabel.setGravity(Gravity.CENTER);
        groupInfoLabel.setSingleLine(true);
        groupInfoLabel.setIncludeFontPadding(false);
        groupInfo.addView(groupInfoLabel, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addView(root, groupInfo, infoSize, infoSize, infoRight, topHeight + topBackPadding);
    }

    private boolean canForwardSelectedGroupMessage(Context c, MessageObject msg) {
        if (msg == null || msg.messageOwner == null) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.isVoice()) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.getId() <= 0) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(),
                    android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (msg.messageOwner.noforwards) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (forwardSourcePeer(msg) == null) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean canRecallCurrentGroupMessage() {
        return globalMessageRecallAllowed
                || currentGroupRecallAllowed
                || currentUserCanManageGroupMessages();
    }

    private boolean canSendCurrentGroupMessage() {
        return !groupSendSubmitting && !isGroupAccessBlocked() && groupCanSendMessage && !groupUserMuted;
    }

    private boolean canShowRecallStatusSubMenu() {
        return shouldUseRealGroupData() ? canRecallCurrentGroupMessage() : longPressMode == 3;
    }

    private void cancelGroupHistoryTimeout() {
        if (groupHistoryTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupHistoryTimeoutRunnable);
            groupHistoryTimeoutRunnable = null;
        }
    }

    private void cancelGroupSendTimeout() {
        if (groupSendTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupSendTimeoutRunnable);
            groupSendTimeoutRunnable = null;
        }
    }

    private void cancelGroupVoiceRecording() {
        if (!groupVoiceRecording) return;
        groupVoiceRecording = false;
        stopGroupVoiceRecordTimer();
        hideGroupVoiceRecordHint();
        updateGroupVoiceInputModeViews();
        MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
    }

    // Stores the target's bounds in 1125x2436 design pixels relative to the root.
    private void captureLongPressAnchor(View target) {
        if (target == null || root == null || root.getWidth() <= 0) {
            clearLongPressAnchor();
            return;
        }
        int[] rootPos = new int[2];
        int[] targetPos = new int[2];
        root.getLocationOnScreen(rootPos);
        target.getLocationOnScreen(targetPos);
        float scale = 1125f / Math.max(1, root.getWidth());
        int left = Math.round((targetPos[0] - rootPos[0]) * scale);
        int top = Math.round((targetPos[1] - rootPos[1]) * scale);
        int right = Math.round((targetPos[0] - rootPos[0] + target.getWidth()) * scale);
        int bottom = Math.round((targetPos[1] - rootPos[1] + target.getHeight()) * scale);
        longPressAnchorLeftPx = clampPx(left, 0, 1125);
        longPressAnchorTopPx = clampPx(top, 0, 2436);
        longPressAnchorRightPx = clampPx(Math.max(right, longPressAnchorLeftPx + 1), 0, 1125);
        longPressAnchorBottomPx = clampPx(Math.max(bottom, longPressAnchorTopPx + 1), 0, 2436);
    }

    private GradientDrawable circleDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            drawable.setStroke(px(1f), strokeColor);
        }
        return drawable;
    }

    private void claimApprovedGroupRedPacketFromOverlay(Context c, GroupMessageItem item, RedPacketPayload red,
                                                        TextView detailTitle, TextView detailError, TextView detailStatus,
                                                        TextView detailAction, TextView detailBlessing) {
        String key = groupRedPacketKey(item, red);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(red.redPacketId)) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, red, true);
        if (state.opened) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (state.isExpired()) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (groupRedPacketFullyClaimed(state)) {
            android.widget.Toast.makeText(c, StringDecoder.decodeString("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            return;
        }
        if (Boolean.TRUE.equals(sharedGroupRedPacketOpeningStates.get(key))) {
            return;
        }
        sharedGroupRedPacketOpeningStates.put(key, true);
        state.loading = true;
        detailAction.setEnabled(false);
        detailAction.setAlpha(0.72f);
        detailStatus.setText(StringDecoder.decodeString("").intern());
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), red.redPacketId);
            request.put(StringDecoder.decodeString("").intern(), red.redPacketId);
            putGroupPayload(request);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (ok, msg, data) -> {
            sharedGroupRedPacketOpeningStates.remove(key);
            RedPacketRuntimeState runtime = groupRedPacketRuntimeState(item, red, true);
            runtime.loading = false;
            if (!ok) {
                String failureMessage = TextUtils.isEmpty(msg) ? StringDecoder.decodeString("").intern() : msg;
                if (GatRealNameGate.showAuthenticationRequired(this, failureMessage)) {
                    renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
                    return;
                }
                markGroupRedPacketTerminalFailure(runtime, failureMessage);
                android.widget.Toast.makeText(c, GatUserMessage.forDisplay(failureMessage, StringDecoder.decodeString("").intern()), android.widget.Toast.LENGTH_SHORT).show();
                renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
                return;
            }
            runtime.apply(data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            runtime.opened = true;
            runtime.detailLoaded = true;
            runtime.openedCount = Math.max(runtime.openedCount, 1);
            String successMessage = StringDecoder.decodeString("").intern();
            android.widget.Toast.makeText(c, TextUtils.isEmpty(msg) ? successMessage : GatUserMessage.forDisplay(msg, successMessage), android.widget.Toast.LENGTH_SHORT).show();
            renderGroupRedPacketOverlayState(c, item, red, detailTitle, detailError, detailStatus, detailAction, detailBlessing);
            if (root != null) {
                rebuild(c);
            }
        });
    }

    private void claimGroupRedPacketFromOverlay(Context c, GroupMessageItem item, RedPacketPayload red,
                                                TextView detailTitle, TextView detailError, TextView detailStatus,
                                                TextView detailAction, TextView detailBlessing) {
        GatRealNameGate.requireApproved(this, () ->
                claimApprovedGroupRedPacketFromOverlay(c, item, red, detailTitle, detailError, detailStatus,
                        detailAction, detailBlessing));
    }

    private int clampPx(int value, int min, int max) {
        if (max < min) return min;
        return Math.max(min, Math.min(max, value));
    }

    private void clearGroupReplyTarget() {
        replyToGroupMessageId = 0;
        replyToGroupSummary = "";
    }

    private void clearLongPressAnchor() {
        longPressAnchorLeftPx = Integer.MIN_VALUE;
        longPressAnchorTopPx = 0;
        longPressAnchorRightPx = 0;
        longPressAnchorBottomPx = 0;
    }

    private void closeInputPanel() {
        inputPanelMode = 0;
        morePanel = false;
    }

    private void configureGroupMessageTextView(TextView view) {
        view.setIncludeFontPadding(true);
        view.setGravity(Gravity.LEFT | Gravity.TOP);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(0f, 1.0f);
        view.setPadding(0, 0, 0, px(4f));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        }
    }

    private void confirmDeleteGroupCustomChatEmoji(Context context, ChatEmojiItem item) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(StringDecoder._se_v1("").intern())
                .setNegativeButton(StringDecoder._se_v1("").intern(), null)
                .setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> protocolRepository.deleteCustomChatEmoji(item.id,
                        (success, message, response) -> {
                            String info = success
                                    ? StringDecoder._se_v1("").intern()
                                    : (TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message);
                            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                            if (success) {
                                // Force a fresh catalog load so the deleted emoji disappears
                                groupChatEmojiCatalogLoaded = false;
                                loadGroupChatEmojiCatalog(true);
                            }
                        }))
                .show();
    }

    private View contactPickerAvatar(Context context, ContactCardPayload payload) {
        if (payload != null) {
            View avatarView = GatUserAvatarHelper.createUserAvatar(context, currentAccount, payload.userId,
                    payload.displayName(), px(26.0f), px(16.0f), true);
            if (avatarView != null) {
                return avatarView;
            }
        }
        return fallbackPickerAvatar(context, payload == null ? "" : payload.displayName(), 0xff12bf83);
    }

    private boolean containsContactCard(ArrayList<ContactCardPayload> items, long userId) {
        if (items == null || userId <= 0L) {
            return false;
        }
        for (ContactCardPayload item : items) {
            if (item != null && item.userId == userId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupCard(ArrayList<GroupCardPayload> items, long chatId) {
        if (items == null || chatId <= 0L) {
            return false;
        }
        for (GroupCardPayload item : items) {
            if (item != null && item.chatId == chatId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupMessageId(List<GroupMessageItem> messages, String messageId) {
        if (TextUtils.isEmpty(messageId) || messages == null) {
            return false;
        }
        for (GroupMessageItem item : messages) {
            if (item != null && TextUtils.equals(item.messageId, messageId)) {
                return true;
            }
        }
        return false;
    }

    private void copySelectedMessage(Context context) {
        String text = currentLongPressMessageContent();
        if (TextUtils.isEmpty(text) || StringDecoder._se_v1("").intern().equals(text)
                || StringDecoder._se_v1("").intern().equals(text)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder._se_v1("").intern());
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder._se_v1("").intern(), text));
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
        } else {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private FrameLayout createContactPickerRow(Context context, ContactCardPayload payload) {
        FrameLayout row = createShareCardPickerRow(context);
        View avatar = contactPickerAvatar(context, payload);
        row.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView name = text(context, payload.displayName(), 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, LayoutHelper.createFrame(s(208), s(44), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(88), 0, 0, 0));
        TextView share = text(context, StringDecoder._se_v1("").intern(), 13, 0xff168dff, true);
        share.setGravity(Gravity.CENTER);
        share.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(share, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(view -> {
            hideShareCardPicker();
            sendContactCardMessage(context, payload);
        });
        return row;
    }

    private ScrollView createGroupEmojiScroll(Context context, FrameLayout panel) {
        ScrollView scroll = new ScrollView(context);
        scroll.setClipChildren(true);
        scroll.setClipToPadding(true);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setHorizontalScrollBarEnabled(false);
        panel.addView(scroll, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP,
                0, sourceDp(137), 0, 0));
        return scroll;
    }

    private FrameLayout createGroupPickerRow(Context context, GroupCardPayload payload) {
        FrameLayout row = createShareCardPickerRow(context);
        View avatar = groupPickerAvatar(context, payload);
        row.addView(avatar, LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView title = text(context, payload.displayTitle(), 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(s(208), s(28), Gravity.TOP | Gravity.LEFT, s(88), s(14), 0, 0));
        TextView subtitle = text(context, groupPickerSubtitle(payload), 12, 0xff687083, false);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(subtitle, LayoutHelper.createFrame(s(206), s(24), Gravity.TOP | Gravity.LEFT, s(88), s(42), 0, 0));
        TextView share = text(context, StringDecoder._se_v1("").intern(), 13, 0xff168dff, true);
        share.setGravity(Gravity.CENTER);
        share.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(share, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(view -> {
            hideShareCardPicker();
            sendGroupCardMessage(context, payload);
        });
        return row;
    }

    private TLRPC.Message createLocalConfirmedGroupTextMessage(String text, long randomId, TLObject updates,
            int replyToConfirmedMessageId, String replyQuoteText) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        int fallbackMessageId = nextConfirmedGroupMessageId(groupMessageIdFromUpdates(updates, randomId));
        message.id = fallbackMessageId;
        message.local_id = fallbackMessageId;
        message.dialog_id = currentGroupDialogId();
        message.out = true;
        message.unread = true;
        message.media_unread = false;
        message.message = text == null ? "" : text;
        message.date = groupDateFromUpdates(updates);
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = peerForCurrentGroup();
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalGroupReplyHeader(message, replyToConfirmedMessageId, replyQuoteText);
        return message;
    }

    private GroupMessageItem createNativeMessageForQa(int id, boolean out, boolean unread,
            long fromId, String senderName, String text, int date) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = -chatId;
        message.out = out;
        message.unread = unread;
        message.message = text;
        message.date = date;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = fromId;
        message.peer_id = peerForCurrentGroup();
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;

        String timeText = new SimpleDateFormat(StringDecoder._se_v1("").intern(),
                Locale.getDefault()).format(new Date(date * 1000L));
        return new GroupMessageItem(String.valueOf(id), StringDecoder._se_v1("").intern(), text, senderName, "",
                timeText, "", out, date, id, message);
    }

    private GroupMessageItem createNativePhotoMessageForQa(int id, boolean out, boolean unread, long fromId,
            String senderName, int date) {
        GroupMessageItem item = createNativeMessageForQa(id, out, unread, fromId, senderName,
                StringDecoder._se_v1("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;

        TLRPC.TL_messageMediaPhoto photoMedia = new TLRPC.TL_messageMediaPhoto();
        photoMedia.flags |= 3;

        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        photo.file_reference = new byte[0];
        photo.date = date;

        TLRPC.TL_photoSize photoSize = new TLRPC.TL_photoSize();
        photoSize.type = StringDecoder._se_v1("").intern();
        photoSize.w = 500;
        photoSize.h = 302;
        photoSize.location = new TLRPC.TL_fileLocationUnavailable();
        photo.sizes.add(photoSize);

        photoMedia.photo = photo;
        message.media = photoMedia;

        item = GroupMessageItem.from(message);
        item.senderName = senderName;
        item.qaUseCustomPhoto = true;
        return item;
    }

    private GroupMessageItem createNativeStickerMessageForQa(int id, boolean out, boolean unread, long fromId,
            String senderName, int date) {
        GroupMessageItem item = createNativeMessageForQa(id, out, unread, fromId, senderName,
                StringDecoder._se_v1("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.message = "";
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        message.attachPath = materializeNativeStickerForQa();

        TLRPC.TL_messageMediaDocument documentMedia = new TLRPC.TL_messageMediaDocument();
        documentMedia.flags |= 3;

        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.file_reference = new byte[0];
        document.date = date;
        document.mime_type = StringDecoder._se_v1("").intern();
        if (!TextUtils.isEmpty(message.attachPath)) {
            document.size = new File(message.attachPath).length();
        }

        TLRPC.TL_documentAttributeSticker sticker = new TLRPC.TL_documentAttributeSticker();
        sticker.alt = StringDecoder._se_v1("").intern();
        sticker.stickerset = new TLRPC.TL_inputStickerSetEmpty();
        document.attributes.add(sticker);

        TLRPC.TL_documentAttributeImageSize imageSize = new TLRPC.TL_documentAttributeImageSize();
        imageSize.w = 512;
        imageSize.h = 512;
        document.attributes.add(imageSize);

        documentMedia.document = document;
        message.media = documentMedia;

        item = GroupMessageItem.from(message);
        item.senderName = senderName;
        return item;
    }

    private FrameLayout createShareCardPickerRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setBackgroundColor(0xffffffff);
        disableTapFeedback(row);
        View line = new View(context);
        line.setBackgroundColor(0xfff0f1f3);
        row.addView(line, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, s(1),
                Gravity.BOTTOM | Gravity.LEFT, s(88), 0, s(18), 0));
        return row;
    }

    private long currentDialogId() {
        return chatId > 0L ? -chatId : 0L;
    }

    private String currentDraftText() {
        if (messageInput != null) {
            draftText = messageInput.getText() == null ? "" : messageInput.getText().toString();
        }
        return draftText == null ? "" : draftText.trim();
    }

    private long currentGroupDialogId() {
        return chatId > 0L ? -chatId : 0L;
    }

    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0L ? String.valueOf(chatId) : StringDecoder._se_v1("").intern();
    }

    private int currentGroupMemberCount() {
        if (groupMemberCount > 0) {
            return groupMemberCount;
        }
        if (chatId <= 0L) {
            return 0;
        }
        TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
        if (chat != null && chat.participants_count > 0) {
            return chat.participants_count;
        }
        return 0;
    }

    private String currentGroupNoticeText() {
        return groupNoticeText == null ? "" : groupNoticeText.trim();
    }

    private ArrayList<GroupMessageItem> currentGroupTimeline() {
        ArrayList<GroupMessageItem> timeline = new ArrayList<>(groupMessages.size() + groupSystemNoticeMessages.size());
        timeline.addAll(groupMessages);
        timeline.addAll(groupSystemNoticeMessages);
        Collections.sort(timeline, (left, right) -> {
            int dateCompare = Integer.compare(left == null ? 0 : left.date,
                    right == null ? 0 : right.date);
            if (dateCompare != 0) {
                return dateCompare;
            }
            return Integer.compare(left == null ? 0 : left.localOrder, right == null ? 0 : right.localOrder);
        });
        return timeline;
    }

    private String currentLongPressMessageContent() {
        if (!TextUtils.isEmpty(selectedMessageContent)) {
            return selectedMessageContent;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private String currentLongPressMessageId() {
        if (!TextUtils.isEmpty(selectedMessageId)) {
            return selectedMessageId;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private int currentLongPressMessageIdInt() {
        try {
            int value = Integer.parseInt(currentLongPressMessageId());
            return value > 0 ? value : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String currentLongPressMessageType() {
        if (!TextUtils.isEmpty(selectedMessageType)) {
            return selectedMessageType;
        }
        return isImageLongPressMode() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
    }

    private GroupMessageItem currentSelectedGroupMessageItem() {
        return groupMessageById(currentLongPressMessageId());
    }

    private MessageObject currentSelectedGroupMessageObject() {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        return item.nativeMessageObject != null
                ? item.nativeMessageObject
                : new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
    }

    private boolean currentUserCanBypassGroupCardSwitch() {
        if (adminGroupPsdMode) {
            return true;
        }
        if (TextUtils.equals(StringDecoder._se_v1("").intern(), currentUserGroupRoleLabel)
                || TextUtils.equals(StringDecoder._se_v1("").intern(), currentUserGroupRoleLabel)) {
            return true;
        }
        TLRPC.Chat chat = chatId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId) : null;
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    private boolean currentUserCanManageGroupMemberRoles() {
        if (StringDecoder._se_v1("").intern().equals(currentUserGroupRoleLabel)
                || StringDecoder._se_v1("").intern().equals(currentUserGroupRoleLabel)) {
            return true;
        }
        TLRPC.Chat chat = chatId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId) : null;
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    private boolean currentUserCanManageGroupMessages() {
        if (chatId <= 0L) {
            return false;
        }
        TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
        if (chat == null) {
            return false;
        }
        return chat.creator
                || (chat.admin_rights != null
                && (chat.admin_rights.delete_messages || chat.admin_rights.pin_messages || chat.admin_rights.ban_users));
    }

    private String currentUserDisplayNameForGroupMessage() {
        return firstNonEmpty(currentUserGroupNickname, currentUserPersonalDisplayNameForGroupMessage());
    }

    private static String currentUserPersonalDisplayNameForGroupMessage() {
        TLRPC.User user = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        return firstNonEmpty(user == null ? "" : UserObject.getUserName(user), StringDecoder._se_v1("").intern());
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private void deleteGroupMultiSelectedMessages(Context context) {
        if (groupMultiSelectedMessageIds.isEmpty()) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>(groupMultiSelectedMessageIds);
        Runnable afterDelete = () -> {
            groupMultiSelectMode = false;
            groupMultiSelectedMessageIds.clear();
            if (groupMultiSelectAdminAction) {
                syncModerateGroupMessage(context, He4c3443d._se_v1("").intern());
            }
            groupMultiSelectAdminAction = false;
            if (root != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
        };
        deleteOrRevokeGroupMessages(context, ids, false, He4c3443d._se_v1("").intern(), afterDelete);
    }

    private void deleteOrRevokeGroupMessages(Context context, List<Integer> ids, boolean revoke, String successText, Runnable afterSuccess) {
        if (groupMessageActionSubmitting) {
            return;
        }
        if (ids == null || ids.isEmpty()) {
            Toast.makeText(context, revoke ? "" : "", Toast.LENGTH_SHORT).show();
            return;
        }
        groupMessageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
        request.revoke = revoke;
        request.id.addAll(ids);
        TLObject sent = request;
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_channels_deleteMessages channelRequest = new TLRPC.TL_channels_deleteMessages();
            channelRequest.channel = MessagesController.getInputChannel(peer);
            channelRequest.id.addAll(ids);
            sent = channelRequest;
        }
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(sent, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupMessageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, He4c3443d._se_v1("").intern()) : revoke ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            applyGroupMessagesRemoval(ids, response);
            dismissLongPressOverlay(context);
            Toast.makeText(context, successText, Toast.LENGTH_SHORT).show();
            if (afterSuccess != null) {
                afterSuccess.run();
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private long dialogIdFromMessagePeer(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.chat_id != 0) {
            return -peer.chat_id;
        }
        if (peer.channel_id != 0) {
            return -peer.channel_id;
        }
        return peer.user_id;
    }

    private void disableTapFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setSoundEffectsEnabled(false);
        view.setHapticFeedbackEnabled(false);
        view.setFocusable(false);
        view.setPressed(false);
        view.setStateListAnimator(null);
        view.setForeground(null);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    private void dismissInputPanelForAction(Context context) {
        closeInputPanel();
        memberPopup = false;
        if (root != null && context != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
    }

    private void dismissLongPressOverlay(Context context) {
        boolean hadAnchor = hasLongPressAnchor();
        longPressMode = 0;
        longPressRecallSubMenuVisible = false;
        clearLongPressAnchor();
        if (!hadAnchor || longPressOverlay == null) {
            rebuild(context);
            return;
        }
        if (longPressOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) longPressOverlay.getParent()).removeView(longPressOverlay);
        }
        longPressOverlay = null;
    }

    private int dynamicBubbleHeightDp(GroupMessageItem item) {
        if (item != null && (item.isSystemNotice() || item.isRecallNotice())) {
            return 46;
        }
        if (item != null && item.isImage()) {
            return imageBubbleSizeDp(item)[1];
        }
        int height = item != null && item.hasReplySummary() ? 32 : 0;
        if (item != null && item.isPlayableAudio()) {
            return height + 68 + (item.hasVisibleTranscription() ? 42 : 0);
        }
        if (item != null && item.isTransfer()) {
            return height + 96;
        }
        if (item != null && item.isRedPacket()) {
            return height + 96 + redPacketClaimHintExtraDp(item);
        }
        if (item != null && (item.isContactCard() || item.isGroupCard() || item.isFile())) {
            return height + 106;
        }
        return groupTextBubbleMetrics(item).heightDp;
    }

    private int dynamicMessageBottomInsetDp() {
        return 64;
    }

    private int dynamicMessageViewportBottomInsetDp() {
        return 0;
    }

    private boolean ensureGroupCardFeatureEnabled(Context context) {
        if (groupSendCardEnabled || currentUserCanBypassGroupCardSwitch()) {
            return true;
        }
        Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean ensureGroupRecordAudioPermission(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = He4c3443d._se_v1("").intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{ permission }, 6509);
        Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private void ensureGroupRedPacketDetailForCard(Context context, GroupMessageItem item, RedPacketPayload payload) {
        if (payload == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        if (state == null || state.loading) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean outgoingUnclaimedState = item != null && item.outgoing && !groupRedPacketClaimedForCard(item, payload);
        if ((state.detailLoaded && !outgoingUnclaimedState) || (state.lastCardDetailRequestMs > 0L && now - state.lastCardDetailRequestMs < 10000L)) {
            return;
        }
        boolean wasClaimed = groupRedPacketClaimedForCard(item, payload);
        state.lastCardDetailRequestMs = now;
        state.loading = true;
        JSONObject req = new JSONObject();
        try {
            req.put(He4c3443d._se_v1("").intern(), payload.redPacketId);
            req.put(He4c3443d._se_v1("").intern(), payload.redPacketId);
            putGroupPayload(req);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(He4c3443d._se_v1("").intern(), req, (success, msg, data) -> {
            RedPacketRuntimeState current = groupRedPacketRuntimeState(item, payload, true);
            if (current == null) {
                return;
            }
            boolean oldExclusive = current.exclusive;
            long oldTargetId = current.targetUserId;
            String oldTargetName = current.targetName;
            current.loading = false;
            if (success) {
                current.apply(data != null ? data.optJSONObject(He4c3443d._se_v1("").intern()) : null);
            } else if (!TextUtils.isEmpty(msg)) {
                current.message = msg;
            }
            boolean semanticChanged = oldExclusive != current.exclusive
                    || oldTargetId != current.targetUserId
                    || !TextUtils.equals(oldTargetName, current.targetName);
            if (root != null && !isRedPacketOverlayVisible() && (semanticChanged || wasClaimed != groupRedPacketClaimedForCard(item, payload))) {
                rebuild(context);
            }
        });
    }

    private boolean ensureGroupSendAllowedForPanel(Context context) {
        if (!shouldUseRealGroupData() || chatId <= 0) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void enterGroupMultiSelectMode(Context context) {
        MessageObject selected = currentSelectedGroupMessageObject();
        if (selected != null && selected.isVoice()) {
            return;
        }
        int messageId = currentLongPressMessageIdInt();
        if (messageId <= 0) {
            Toast.makeText(context, He4c3443d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        groupMultiSelectMode = true;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        inputPanelMode = 0;
        morePanel = false;
        groupMultiSelectAdminAction = isAdminLongPressMode();
        groupMultiSelectedMessageIds.clear();
        groupMultiSelectedMessageIds.add(messageId);
        dismissLongPressOverlay(context);
        if (root != null) {
            rebuild(context);
        }
    }

    private int estimateNoticeLineCount(String notice, int unitsPerLine, int maxLines) {
        if (TextUtils.isEmpty(notice)) {
            return 1;
        }
        String clean = notice.replace(He4c3443d._se_v1("").intern(), "");
        String[] lines = clean.split(He4c3443d._se_v1("").intern(), -1);
        int count = 0;
        for (String item : lines) {
            int units = item.codePointCount(0, item.length());
            count += Math.max(1, (units + unitsPerLine - 1) / unitsPerLine);
            if (count >= maxLines) {
                return maxLines;
            }
        }
        return Math.max(1, Math.min(maxLines, count));
    }

    private void exitGroupMultiSelectMode(Context context) {
        groupMultiSelectMode = false;
        groupMultiSelectAdminAction = false;
        groupMultiSelectedMessageIds.clear();
        if (root != null) {
            rebuild(context);
        }
    }

    private String extractGroupNotice(JSONObject noticeData, JSONObject result) {
        String key = He4c3443d._se_v1("").intern();
        String who = trimJsonString(result.optString(key, ""));
        if (TextUtils.isEmpty(who)) {
            who = trimJsonString(result.optString(He4c3443d._se_v1("").intern(), ""));
        }
        if (TextUtils.isEmpty(who)) {
            JSONArray data = noticeData.optJSONArray(He4c3443d._se_v1("").intern());
            JSONObject first = data != null ? data.optJSONObject(0) : null;
            if (first != null) {
                who = firstNonEmpty(first.optString(key, ""), first.optString(He4c3443d._se_v1("").intern(), ""), first.optString(He4c3443d._se_v1("").intern(), ""), first.optString(He4c3443d._se_v1("").intern(), ""));
            }
        }
        return who;
    }

    private TextView fallbackPickerAvatar(Context context, String name, int color) {
        String initial = firstNonEmpty(name, He4c3443d._se_v1("").intern());
        if (initial.length() > 1) {
            initial = initial.substring(0, 1);
        }
        TextView avatar = text(context, initial, 20, 0xFFFFFFFF, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(circleDrawable(color, 0));
        return avatar;
    }

    private void finishGroupVoiceRecording(Context context, boolean send) {
        if (!groupVoiceRecording) {
            return;
        }
        long duration = System.currentTimeMillis() - groupVoiceRecordStartedAt;
        groupVoiceRecording = false;
        stopGroupVoiceRecordTimer();
        hideGroupVoiceRecordHint();
        updateGroupVoiceInputModeViews();
        if (!send) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (duration < 800) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController.getInstance().stopRecording(1, true, 0, false, 0);
        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        scheduleGroupHistoryRefresh(1200);
        scheduleGroupHistoryRefresh(3200);
    }

    private void finishLoadingGroupMemberNames(int generation, HashMap<Long, String> nicknames, HashMap<Long, String> roles) {
        if (generation != groupMemberNamesRequestGeneration) {
            return;
        }
        groupMemberNamesLoading = false;
        logGroupChatDetail(He4c3443d._se_v1("").intern(), new StringBuilder(He4c3443d._se_v1("").intern()).append(nicknames.size()).append(He4c3443d._se_v1("").intern()).append(roles.size()).toString());
        boolean changed = !groupMemberNicknameLabels.equals(nicknames) || !groupMemberRoleLabels.equals(roles);
        groupMemberNicknameLabels.clear();
        groupMemberNicknameLabels.putAll(nicknames);
        if (!roles.isEmpty()) {
            groupMemberRoleLabels.clear();
            groupMemberRoleLabels.putAll(roles);
        }
        if (!changed) {
            return;
        }
        refreshGroupMessageNames();
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            value = trimJsonString(value);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void focusGroupMessageInputAndShowKeyboard() {
        if (messageInput == null) {
            return;
        }
        keepGroupMessagesAtBottomDuringKeyboardTransition();
        messageInput.requestFocus();
        messageInput.requestFocusFromTouch();
        AndroidUtilities.showKeyboard(messageInput);
    }

    private String formatBusinessAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return He4c3443d._se_v1("").intern();
        }
        String prefix = He4c3443d._se_v1("").intern();
        String value = amount.replace(prefix, "").replace(He4c3443d._se_v1("").intern(), "").trim();
        if (TextUtils.isEmpty(value)) {
            value = He4c3443d._se_v1("").intern();
        }
        return prefix + value;
    }

    private String formatGroupVoiceRecordElapsed() {
        long seconds = Math.max(0, System.currentTimeMillis() - groupVoiceRecordStartedAt) / 1000L;
        return String.format(Locale.getDefault(), He4c3443d._se_v1("").intern(), seconds / 60L, seconds % 60L);
    }

    private void forwardSelectedGroupMessage(Context context, DialogsActivity dialogsActivity, MessageObject replyingMessage, ArrayList<MessagesStorage.TopicKey> selectedDialogs, CharSequence fmessage, boolean notify, int scheduleDate, int scheduleRepeatPeriod) {
        if (!canForwardSelectedGroupMessage(context, replyingMessage)) return;
        if (selectedDialogs.isEmpty()) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        ArrayList<TLRPC.InputPeer> inputPeers = new ArrayList<>(selectedDialogs.size());
        for (MessagesStorage.TopicKey key : selectedDialogs) {
            TLRPC.InputPeer input = MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(key.dialogId);
            if (input == null || DialogObject.getPeerDialogId(input) == 0) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
            inputPeers.add(input);
        }
        TLRPC.InputPeer source = forwardSourcePeer(replyingMessage);
        if (source == null) { Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show(); return; }
        forwardSubmitting = true;
        final int[] pending = new int[] {selectedDialogs.size()};
        final int[] success = new int[] {0};
        final String[] errorText = new String[] {null};
        for (int index = 0; index < selectedDialogs.size(); index++) {
            final TLRPC.InputPeer toPeer = inputPeers.get(index); final MessagesStorage.TopicKey targetKey = selectedDialogs.get(index);
            final TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true; req.from_peer = source; req.to_peer = toPeer; req.id.add(replyingMessage.getId());
            // Without notify the forward is always silent; otherwise the per-dialog silent setting decides.
            req.random_id.add(nextRandomId()); req.silent = notify ? MessagesController.getNotificationsSettings(UserConfig.selectedAccount).getBoolean(StringDecoder.decodeString("").intern() + targetKey.dialogId, false) : true;
            if (scheduleDate != 0) { req.schedule_date = scheduleDate; req.flags |= 1 << 10; if (scheduleRepeatPeriod != 0) { req.schedule_repeat_period = scheduleRepeatPeriod; req.flags |= 1 << 24; } }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) errorText[0] = error.text;
                if (response instanceof TLRPC.Updates) { MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false); success[0]++; }
                // Report only once every target has answered.
                pending[0]--; if (pending[0] != 0) return;
                forwardSubmitting = false;
                String lastFailureReason = firstNonEmpty(errorText[0], StringDecoder.decodeString("").intern());
                String successSummary = StringDecoder.decodeString("").intern() + success[0] + StringDecoder.decodeString("").intern();
                if (success[0] == selectedDialogs.size()) { Toast.makeText(context, successSummary, Toast.LENGTH_SHORT).show(); finishFragment(); }
                else { BulletinFactory.of(dialogsActivity).createErrorBulletin(successSummary + StringDecoder.decodeString("").intern() + lastFailureReason).show(); }
            }), ConnectionsManager.RequestFlagInvokeAfter | ConnectionsManager.RequestFlagFailOnServerErrors);
        }
    }
    private TLRPC.InputPeer forwardSourcePeer(MessageObject replyingMessage) {
        TLRPC.Message existing = replyingMessage == null ? null : replyingMessage.messageOwner;
        if (existing == null || existing.peer_id == null) return inputPeerForCurrentGroup();
        if (existing.peer_id instanceof TLRPC.TL_peerChat || existing.peer_id.chat_id != 0) { TLRPC.TL_inputPeerChat peer = new TLRPC.TL_inputPeerChat(); peer.chat_id = existing.peer_id.chat_id == 0 ? chatId : existing.peer_id.chat_id; return peer; }
        if (existing.peer_id instanceof TLRPC.TL_peerChannel || existing.peer_id.channel_id != 0) { TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel(); peer.channel_id = existing.peer_id.channel_id == 0 ? chatId : existing.peer_id.channel_id; TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(peer.channel_id); if (chat != null) peer.access_hash = chat.access_hash; return peer; }
        return inputPeerForCurrentGroup();
    }
    private ArrayList<MessagesStorage.TopicKey> forwardTargets(ArrayList<MessagesStorage.TopicKey> selectedDialogs) {
        ArrayList<MessagesStorage.TopicKey> result = new ArrayList<>();
        if (selectedDialogs == null) return result;
        for (MessagesStorage.TopicKey key : selectedDialogs) if (key != null && key.dialogId != 0 && key.topicId == 0) result.add(key);
        return result;
    }
    private String groupAccessStateText() {
        if (groupDissolved || TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        String pendingStatus = StringDecoder.decodeString("").intern();
        if (TextUtils.equals(pendingStatus, groupMemberStatus) || TextUtils.equals(pendingStatus, groupJoinRequestStatus)) return StringDecoder.decodeString("").intern();
        String rejectedStatus = StringDecoder.decodeString("").intern();
        if (TextUtils.equals(rejectedStatus, groupMemberStatus) || TextUtils.equals(rejectedStatus, groupJoinRequestStatus)) return !TextUtils.isEmpty(groupRejectReason) ? StringDecoder.decodeString("").intern() + groupRejectReason : StringDecoder.decodeString("").intern();
        if (TextUtils.equals(StringDecoder.decodeString("").intern(), groupMemberStatus)) return StringDecoder.decodeString("").intern();
        if (!groupUserMuted && groupCanSendMessage) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern();
    }
    private int groupActualPxToSourceDpCeil(int actualPx) {
        int sourceDp = Math.max(1, (int) Math.ceil(actualPx / (AndroidUtilities.density * Math.max(0.01f, scaleFactor))));
        // Round up until the scaled size covers the requested pixels.
        while (groupSourceDpToActualPx(sourceDp) < actualPx) sourceDp++;
        return sourceDp;
    }
    private static String groupChatEmojiExtension(String fileName) {
        if (StringDecoder.decodeString("").intern().equals(fileName)) return StringDecoder.decodeString("").intern();
        if (StringDecoder.decodeString("").intern().equals(fileName)) return StringDecoder.decodeString("").intern();
        return StringDecoder.decodeString("").intern().equals(fileName) || StringDecoder.decodeString("").intern().equals(fileName) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
    }
    private int groupDateFromUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage && ((TLRPC.TL_updateShortSentMessage) response).date > 0) return ((TLRPC.TL_updateShortSentMessage) response).date;
        if (response instanceof TLRPC.TL_updateShortChatMessage && ((TLRPC.TL_updateShortChatMessage) response).date > 0) return ((TLRPC.TL_updateShortChatMessage) response).date;
        if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            if (updates.date > 0) return updates.date;
            for (TLRPC.Update update : updates.updates) {
                TLRPC.Message message = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message : update instanceof TLRPC.TL_updateNewChannelMessage ? ((TLRPC.TL_updateNewChannelMessage) update).message : null;
                if (message != null && message.date > 0) return message.date;
            }
        }
        int now = ConnectionsManager.getInstance(UserConfig.selectedAccount).getCurrentTime();
        return now > 0 ? now : (int) (System.currentTimeMillis() / 1000);
    }
    private String groupExclusiveRedPacketCardStatus(GroupMessageItem item, RedPacketRuntimeState red) {
        if (isOwnGroupRedPacket(item, red)) return StringDecoder.decodeString("").intern() + firstNonEmpty(red.targetName, StringDecoder.decodeString("").intern()) + StringDecoder.decodeString("").intern();
        String sender = firstNonEmpty(red.senderName, item == null ? "" : item.senderName, StringDecoder.decodeString("").intern());
        return isCurrentGroupRedPacketTarget(red) ? sender + StringDecoder.decodeString("").intern() : sender + StringDecoder.decodeString("").intern();
    }
    private String groupHistorySignature(List<GroupMessageItem> items) {
        StringBuilder builder = new StringBuilder();
        for (GroupMessageItem item : items) builder.append(item.messageId).append('|').append(item.date).append('|').append(item.outgoing ? 1 : 0).append('|').append(item.content == null ? 0 : item.content.hashCode()).append('|').append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append('|').append(item.sourceMessage != null && item.sourceMessage.unread ? 1 : 0).append('|').append(item.sourceMessage == null ? -1 : item.sourceMessage.send_state).append(';');
        return builder.toString();
    }
    private ArrayList<GroupMessageItem> groupItemsFromNativeObjects(ArrayList<MessageObject> messages, String source) {
        ArrayList<GroupMessageItem> items = new ArrayList<>();
        if (messages == null) return items;
        long chatDialogId = currentGroupDialogId();
        for (MessageObject object : messages) {
            if (object == null || object.messageOwner == null) continue;
            TLRPC.Message message = object.messageOwner;
            if (message.dialog_id == 0) message.dialog_id = chatDialogId;
            GroupMessageItem item = groupMessageItemFrom(message);
            if (item == null || isRemovedGroupMessageId(item.messageId)) continue;
            item.nativeMessageObject = object;
            items.add(item);
        }
        logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + source + StringDecoder.decodeString("").intern() + messages.size() + StringDecoder.decodeString("").intern() + items.size());
        return items;
    }
    private String groupMemberCountText() {
        if (isGroupAccessBlocked()) return groupAccessStateText();
        if (groupUserMuted || !groupCanSendMessage) return groupAccessStateText();
        if (shouldHideGroupMemberCount()) return "";
        int count = currentGroupMemberCount();
        return count > 0 ? String.format(Locale.CHINA, StringDecoder.decodeString("").intern(), count) : StringDecoder.decodeString("").intern();
    }
    private String groupMemberRoleActionLabel(GroupMessageItem item) { return currentUserCanManageGroupMemberRoles() && validGroupRoleTarget(item) ? (StringDecoder.decodeString("").intern().equals(groupMessageSenderRole(item)) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : ""; }
    private String groupMentionMenuLabel(GroupMessageItem item) { String name = groupMessageSenderDisplayName(item); return StringDecoder.decodeString("").intern() + (name.length() > 7 ? name.substring(0, 7) + StringDecoder.decodeString("").intern() : name); }
    private int groupMessageAreaTopDp() { return (hasGroupNotice() ? 48 : 1) + 60 + 48; }
    private GroupMessageItem groupMessageById(String messageId) {
        if (TextUtils.isEmpty(messageId)) return null;
        for (GroupMessageItem item : groupMessages) if (item != null && TextUtils.equals(item.messageId, messageId)) return item;
        for (GroupMessageItem item : locallyConfirmedGroupMessages) if (item != null && TextUtils.equals(item.messageId, messageId)) return item;
        return null;
    }
    private TLRPC.Message groupMessageFromUpdates(TLObject response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortChatMessage) {
            TLRPC.TL_updateShortChatMessage update = (TLRPC.TL_updateShortChatMessage) response;
            if (chatId > 0 && update.chat_id != chatId) return null;
            return messageFromShortChatUpdate(update, randomId);
        }
        if (!(response instanceof TLRPC.Updates)) return null;
        TLRPC.Updates updates = (TLRPC.Updates) response;
        MessagesController.getInstance(UserConfig.selectedAccount).putUsers(updates.users, false);
        MessagesController.getInstance(UserConfig.selectedAccount).putChats(updates.chats, false);
        for (TLRPC.Update update : updates.updates) {
            TLRPC.Message message = update instanceof TLRPC.TL_updateNewMessage ? ((TLRPC.TL_updateNewMessage) update).message : update instanceof TLRPC.TL_updateNewChannelMessage ? ((TLRPC.TL_updateNewChannelMessage) update).message : null;
            if (message == null || ((message.dialog_id == 0 ? dialogIdFromMessagePeer(message.peer_id) : message.dialog_id) != currentGroupDialogId() && !message.out)) continue;
            if (randomId != 0 && message.random_id != randomId && !message.out) continue;
            if (message.dialog_id == 0) message.dialog_id = currentGroupDialogId();
            return message;
        }
        return null;
    }
    private int groupMessageIdFromUpdates(TLObject response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) return ((TLRPC.TL_updateShortSentMessage) response).id;
        if (response instanceof TLRPC.TL_updateShortChatMessage) {
            TLRPC.TL_updateShortChatMessage update = (TLRPC.TL_updateShortChatMessage) response;
            return chatId <= 0 || update.chat_id == chatId ? update.id : 0;
        }
        if (!(response instanceof TLRPC.Updates)) return 0;
        for (TLRPC.Update update : ((TLRPC.Updates) response).updates) {
            if (update instanceof TLRPC.TL_updateMessageID) {
                TLRPC.TL_updateMessageID messageId = (TLRPC.TL_updateMessageID) update;
                if (randomId == 0 || messageId.random_id == randomId) return messageId.id;
            } else if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                if (isCurrentGroupMessage(message, randomId)) return message.id;
            } else if (update instanceof TLRPC.TL_updateNewChannelMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewChannelMessage) update).message;
                if (isCurrentGroupMessage(message, randomId)) return message.id;
            }
        }
        return 0;
    }
    private GroupMessageItem groupMessageItemFrom(TLRPC.Message message) {
        GroupMessageItem item = GroupMessageItem.from(message);
        if (item != null) item.senderName = item.outgoing ? currentUserDisplayNameForGroupMessage() : incomingGroupMessageDisplayName(item);
        return item;
    }
    private String groupMessageListSignature(List<GroupMessageItem> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (GroupMessageItem item : items) if (item != null) builder.append(item.messageId).append(':').append(item.content).append(';');
        return builder.toString();
    }
    private String groupMessageSenderDisplayName(GroupMessageItem item) {
        long senderId = groupMessageSenderUserId(item, item != null && item.outgoing);
        String nicknameLabel = groupMemberNicknameLabels.get(senderId);
        TLRPC.User user = senderId > 0 ? MessagesController.getInstance(UserConfig.selectedAccount).getUser(senderId) : null;
        return firstNonEmpty(nicknameLabel, item == null ? "" : item.senderName, user == null ? "" : UserObject.getUserName(user), StringDecoder.decodeString("").intern());
    }
    private String groupMessageSenderRole(GroupMessageItem item) {
        long senderId = groupMessageSenderUserId(item, item != null && item.outgoing);
        if (senderId > 0 && senderId == groupOwnerUserId) {
            return StringDecoder.decodeString("").intern();
        }
        return firstNonEmpty(groupMemberRoleLabels.get(senderId), StringDecoder.decodeString("").intern());
    }

    private static final class GroupMeasuredText {

        final int measuredTextWidthDp;

        final int lastLineWidthDp;

        final int measuredHeightDp;

        final int lineCount;

        final int lastLineCodePointCount;

        GroupMeasuredText(int lineCount, int measuredTextWidthDp, int lastLineWidthDp,
                          int measuredHeightDp, int lastLineCodePointCount) {
            this.lineCount = lineCount;
            this.measuredTextWidthDp = measuredTextWidthDp;
            this.lastLineWidthDp = lastLineWidthDp;
            this.measuredHeightDp = measuredHeightDp;
            this.lastLineCodePointCount = lastLineCodePointCount;
        }
    }

    private long groupMessageSenderUserId(GroupMessageItem item, boolean fromSelf) {
        if (fromSelf) {
            long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
            // Layout preview without a logged-in account uses a fixed placeholder id
            return clientUserId <= 0L && qaNativeMessageLayoutPreview ? 984305L : clientUserId;
        }
        if (item != null && item.sourceMessage != null && item.sourceMessage.from_id != null) {
            return item.sourceMessage.from_id.user_id;
        }
        return 0L;
    }

    private View groupPickerAvatar(Context context, GroupCardPayload payload) {
        long resolveGroupCardChatId = resolveGroupCardChatId(payload);
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, resolveGroupCardChatId,
                payload == null ? StringDecoder.decodeString("").intern() : payload.displayTitle(),
                payload == null ? "" : payload.avatarKey, 52, px(26.0F), px(15.0F));
    }

    private String groupPickerSubtitle(GroupCardPayload payload) {
        if (payload != null && payload.memberCount > 0) {
            return payload.memberCount + StringDecoder.decodeString("").intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private ArrayList<TLRPC.Message> groupPreviewImages(TLRPC.Message message) {
        ArrayList<TLRPC.Message> list = new ArrayList<>();
        for (GroupMessageItem item : currentGroupTimeline()) {
            if (item != null && item.isImage() && hasImageMedia(item.sourceMessage)) {
                list.add(item.sourceMessage);
            }
        }
        if (indexOfPreviewImage(list, message) < 0 && hasImageMedia(message)) {
            list.add(message);
        }
        return list;
    }

    private String groupRedPacketClaimHint(GroupMessageItem item, RedPacketPayload payload) {
        String emptyName = "";
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        if (state == null) {
            return "";
        }
        if (isOwnGroupRedPacket(item, state)) {
            if (state.openedCount <= 0) {
                return "";
            }
            return firstNonEmpty(state.receiverName, StringDecoder.decodeString("").intern())
                    + StringDecoder.decodeString("").intern();
        }
        if (!state.opened) {
            return "";
        }
        String senderName = firstNonEmpty(state.senderName, item != null ? item.senderName : emptyName,
                StringDecoder.decodeString("").intern());
        return new StringBuilder(StringDecoder.decodeString("").intern()).append(senderName)
                .append(StringDecoder.decodeString("").intern()).toString();
    }

    private CharSequence groupRedPacketClaimHintText(String text) {
        SpannableString spannable = new SpannableString(text);
        int markerIndex = text.lastIndexOf(StringDecoder.decodeString("").intern());
        if (markerIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(-37888), markerIndex, markerIndex + 2, 33);
        }
        return spannable;
    }

    private String groupRedPacketClaimStatusText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        if (state.exclusive) {
            return !state.opened && state.openedCount <= 0 && (!state.finished || state.isExpired())
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
        }
        return groupRedPacketProgressText(state, fallback);
    }

    private boolean groupRedPacketClaimedForCard(GroupMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        return state != null && (state.opened || state.openedCount > 0 || state.finished && !state.isExpired());
    }

    private String groupRedPacketDetailAmount(GroupMessageItem item, RedPacketPayload payload,
            RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
                return state.amountDisplay;
            }
            return payload.amountDisplay;
        }
        if (state != null && state.opened && state.exclusive && !TextUtils.isEmpty(state.receiverAmountDisplay)) {
            return state.receiverAmountDisplay;
        }
        if (state != null && state.opened && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            return state.claimAmountDisplay;
        }
        if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
            return state.amountDisplay;
        }
        return payload.amountDisplay;
    }

    private String groupRedPacketDetailGreeting(RedPacketPayload payload, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.greeting)) {
            return state.greeting;
        }
        return payload != null ? payload.greeting : "";
    }

    private String groupRedPacketDetailSender(GroupMessageItem item, RedPacketPayload payload,
            RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && !TextUtils.isEmpty(state.senderName)) {
            return state.senderName;
        }
        String defaultName = StringDecoder.decodeString("").intern();
        return item != null ? firstNonEmpty(item.senderName, defaultName) : defaultName;
    }

    private String groupRedPacketDetailStatus(GroupMessageItem item, RedPacketRuntimeState state, boolean statusOverride) {
        if (statusOverride) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.opened) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.isExpired()) {
            return StringDecoder.decodeString("").intern();
        }
        if (state != null && state.exclusive) {
            return state.openedCount <= 0 && !state.finished
                    ? StringDecoder.decodeString("").intern()
                    : StringDecoder.decodeString("").intern();
        }
        if (groupRedPacketFullyClaimed(state)) {
            return StringDecoder.decodeString("").intern();
        }
        if (item != null && item.outgoing) {
            return groupRedPacketProgressText(state, StringDecoder.decodeString("").intern());
        }
        if (state != null && !TextUtils.isEmpty(state.message)) {
            return state.message;
        }
        return StringDecoder.decodeString("").intern();
    }

    private String groupRedPacketDetailTime(GroupMessageItem item, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.time)) {
            return state.time;
        }
        return item != null ? item.timeText : "";
    }

    private boolean groupRedPacketFullyClaimed(RedPacketRuntimeState state) {
        boolean claimed = false;
        if (state == null) {
            return false;
        }
        return Math.max(0, state.openedCount) >= Math.max(1, state.count) ? true : claimed;
    }

    private String groupRedPacketId(GroupMessageItem item) {
        RedPacketPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.redPacketPayload();
        }
        return payload == null ? "" : payload.redPacketId;
    }

    private String groupRedPacketKey(GroupMessageItem item, RedPacketPayload payload) {
        if (payload != null && !TextUtils.isEmpty(payload.redPacketId)) {
            return payload.redPacketId;
        }
        if (item != null && !TextUtils.isEmpty(item.messageId)) {
            return new StringBuilder(StringDecoder.decodeString("").intern())
                    .append(item.messageId).toString();
        }
        return "";
    }

    private String groupRedPacketProgressText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        int opened = Math.max(0, state.openedCount);
        int total = Math.max(1, state.count);
        if (!state.finished && opened <= 0 && !state.detailLoaded) {
            return fallback;
        }
        return new StringBuilder(StringDecoder.decodeString("").intern()).append(opened)
                .append(StringDecoder.decodeString("").intern()).append(total).append(StringDecoder.decodeString("").intern())
                .toString();
    }

    private RedPacketRuntimeState groupRedPacketRuntimeState(GroupMessageItem item, RedPacketPayload payload, boolean createIfMissing) {
        String key = groupRedPacketKey(item, payload);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        HashMap<String, RedPacketRuntimeState> sharedGroupRedPacketStates = GatGroupChatActivity.sharedGroupRedPacketStates;
        RedPacketRuntimeState state = sharedGroupRedPacketStates.get(key);
        if (state == null && createIfMissing) {
            state = new RedPacketRuntimeState();
            state.greeting = payload != null ? payload.greeting : "";
            state.redPacketId = payload != null ? payload.redPacketId : "";
            state.amountDisplay = payload != null ? payload.amountDisplay : "";
            state.claimAmountDisplay = payload != null ? payload.amountDisplay : "";
            state.count = 1;
            if (item != null) {
                state.senderName = firstNonEmpty(item.senderName, item.outgoing ? "" : "");
                if (item.sourceMessage != null && item.sourceMessage.from_id != null) {
                    state.senderUserId = item.sourceMessage.from_id.user_id;
                }
            }
            sharedGroupRedPacketStates.put(key, state);
        }
        return state;
    }

    private String groupRedPacketSenderText(GroupMessageItem item, RedPacketPayload payload) {
        if (item != null && item.outgoing) {
            return StringDecoder.decodeString("").intern();
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        String senderName;
        if (state != null) {
            senderName = state.senderName;
        } else {
            senderName = "";
        }
        if (TextUtils.isEmpty(senderName) && item != null) {
            senderName = item.senderName;
        }
        return (TextUtils.isEmpty(senderName) ? StringDecoder.decodeString("").intern() : senderName)
                + StringDecoder.decodeString("").intern();
    }

    private String groupRedPacketStatusLine(GroupMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        return state != null && state.opened ? StringDecoder.decodeString("").intern()
                : state != null && state.isExpired() ? StringDecoder.decodeString("").intern()
                : !groupRedPacketFullyClaimed(state) && (state == null || !state.finished)
                ? state != null && state.exclusive ? groupExclusiveRedPacketCardStatus(item, state)
                : item != null && item.outgoing ? StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern();
    }

    private static String groupRoleLabel(String role) {
        String normalized;
        if (role == null) {
            normalized = "";
        } else {
            normalized = role.trim().toLowerCase(Locale.US);
        }
        boolean firstMatch = StringDecoder.decodeString("").intern().equals(normalized);
        String label = StringDecoder.decodeString("").intern();
        if (!firstMatch && !StringDecoder.decodeString("").intern().equals(normalized)
                && !label.equals(role)) {
            boolean secondMatch = StringDecoder.decodeString("").intern().equals(normalized);
            label = StringDecoder.decodeString("").intern();
            if (!secondMatch
                    && !StringDecoder.decodeString("")
                    .intern().equals(normalized)
                    && !StringDecoder.decodeString("").intern().equals(normalized)
                    && !label.equals(role)) {
                return StringDecoder.decodeString("").intern();
            }
        }
        return label;
    }

    private int groupSourceDpToActualPx(int dp) {
        return Math.max(1, AndroidUtilities.dp(s(dp)));
    }

    private GroupTextBubbleMetrics groupTextBubbleMetrics(GroupMessageItem item) {
        String emptyTime = "";
        String content;
        if (item != null && item.content != null) {
            content = item.content;
        } else {
            content = "";
        }
        int timeOnLastLine = 1;
        int outgoingFlag = item != null && item.outgoing ? 1 : 0;
        float fontScale = GatChatAppearanceSettings.getFontScale(UserConfig.selectedAccount);
        if (item != null && item.cachedTextBubbleMetrics != null
                && Math.abs(item.cachedTextBubbleScaleFactor - scaleFactor) < 0.0001F
                && Math.abs(item.cachedTextBubbleFontScale - fontScale) < 0.0001F) {
            return item.cachedTextBubbleMetrics;
        }
        GroupMeasuredText measured = measureGroupMessageText(content, 244);
        int textWidth;
        GroupMeasuredText fitted;
        fit: {
            // Narrow the wrap width step by step so the last line is not left with only a few characters
            if (content.indexOf(10) < 0 && measured.lineCount > 1 && measured.lastLineCodePointCount < 4) {
                int lineCount = measured.lineCount;
                int minWidth = Math.round(244 * 0.82F);
                int step = Math.max(2, Math.round(16.0F * fontScale / 4.0F));
                for (textWidth = 244 - step; textWidth >= minWidth; textWidth -= step) {
                    fitted = measureGroupMessageText(content, textWidth);
                    if (fitted.lineCount > lineCount) {
                        break;
                    }
                    if (fitted.lastLineCodePointCount >= 4) {
                        break fit;
                    }
                }
            }
            fitted = measured;
            textWidth = 244;
        }
        int timeWidth = groupActualPxToSourceDpCeil((int) Math.ceil(text(messageMeasureContext(),
                item == null ? "" : item.timeText, 11, -16777216, false).getPaint()
                .measureText(item != null ? item.timeText : emptyTime))) + (outgoingFlag != 0 ? 18 : 0);
        int multiLine;
        if (fitted.lineCount > 1) {
            multiLine = 1;
        } else {
            multiLine = 0;
        }
        if (multiLine != 0 || fitted.lastLineWidthDp + 6 + timeWidth > 244) {
            timeOnLastLine = 0;
        }
        int contentWidth = Math.max(fitted.measuredTextWidthDp, timeOnLastLine != 0 ? timeWidth + (fitted.lastLineWidthDp + 6) : timeWidth);
        int bubbleWidth;
        if (multiLine != 0) {
            bubbleWidth = textWidth + 26;
        } else {
            contentWidth += 26;
            bubbleWidth = Math.max(60, Math.min(270, contentWidth));
        }
        int textWidthDp = multiLine == 0 ? bubbleWidth - 26 : textWidth;
        int replyOffset;
        if (item != null && item.hasReplySummary()) {
            replyOffset = 32;
        } else {
            replyOffset = 0;
        }
        int textTop = replyOffset + 7;
        int textHeight = Math.max(18, fitted.measuredHeightDp);
        int footerTop = timeOnLastLine != 0 ? textTop + textHeight - 13 : textTop + textHeight + 6;
        replyOffset += 36;
        int bubbleHeight = Math.max(replyOffset, footerTop + 19);
        GroupTextBubbleMetrics metrics = new GroupTextBubbleMetrics(bubbleWidth, bubbleHeight, textWidthDp, textTop, textHeight, footerTop);
        if (item != null) {
            item.cachedTextBubbleMetrics = metrics;
            item.cachedTextBubbleScaleFactor = scaleFactor;
            item.cachedTextBubbleFontScale = fontScale;
        }
        return metrics;
    }

    private String groupVoiceTranscriptionErrorText(TLRPC.TL_error error) {
        String upperText;
        if (error != null && error.text != null) {
            upperText = error.text.toUpperCase(Locale.US);
        } else {
            upperText = "";
        }
        if (!upperText.contains(StringDecoder.decodeString("").intern())
                && !upperText.contains(StringDecoder.decodeString("")
                .intern())
                && !upperText.contains(StringDecoder.decodeString("")
                .intern())) {
            if (upperText.contains(StringDecoder.decodeString("").intern())) {
                return StringDecoder.decodeString("").intern();
            }
            if (upperText.contains(StringDecoder.decodeString("")
                    .intern())) {
                return StringDecoder.decodeString("").intern();
            }
            return StringDecoder.decodeString("")
                    .intern();
        }
        return StringDecoder.decodeString("").intern();
    }

    private void handleGroupAvatarLongPress(Context context, GroupMessageItem item) {
        if (!validGroupMentionTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), 0).show();
            return;
        }
        if (!currentUserCanManageGroupMemberRoles()) {
            insertGroupMention(context, item, false);
            return;
        }
        ArrayList list = new ArrayList<>();
        list.add(groupMentionMenuLabel(item));
        String roleActionLabel = groupMemberRoleActionLabel(item);
        if (!TextUtils.isEmpty(roleActionLabel)) {
            list.add(roleActionLabel);
        }
        new AlertDialog.Builder(context).setTitle(groupMessageSenderDisplayName(item))
                .setItems((CharSequence[]) list.toArray(new String[0]), (dialog, which) -> {
            String selected = (String) list.get(which);
            if (selected.startsWith(StringDecoder.decodeString("").intern())) {
                insertGroupMention(context, item, false);
            } else if (StringDecoder.decodeString("").intern().equals(selected)) {
                setGroupMessageSenderAdmin(context, item, true);
            } else if (StringDecoder.decodeString("").intern().equals(selected)) {
                setGroupMessageSenderAdmin(context, item, false);
            }
        }).show();
    }

    private void handleGroupVoiceMessageClick(Context context, GroupMessageItem item) {
        MessageObject voiceMessage = item == null ? null : item.playbackMessage();
        if (voiceMessage == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        if (controller.isPlayingMessage(voiceMessage) && !controller.isMessagePaused()) {
            controller.pauseMessage(voiceMessage);
            return;
        }
        if (!controller.playMessage(voiceMessage)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean handleGroupVoiceTouch(Context context, MotionEvent event) {
        if (event == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            groupVoiceTouchDownY = event.getRawY();
            groupVoiceCancelRequested = false;
            startGroupVoiceRecording(context);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (groupVoiceRecording) {
                // Sliding up far enough marks the recording for cancellation.
                boolean cancel = (groupVoiceTouchDownY - event.getRawY()) >= AndroidUtilities.dp(60.0F);
                if (groupVoiceCancelRequested != cancel) {
                    groupVoiceCancelRequested = cancel;
                    updateGroupVoiceRecordDisplay();
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (groupVoiceRecording) {
                groupVoiceCancelRequested = (groupVoiceTouchDownY - event.getRawY()) >= AndroidUtilities.dp(60.0F);
            }
            finishGroupVoiceRecording(context, !groupVoiceCancelRequested);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            finishGroupVoiceRecording(context, false);
            return true;
        }
        return true;
    }

    private boolean hasGroupNotice() {
        return !TextUtils.isEmpty(currentGroupNoticeText());
    }

    private static boolean hasImageMedia(TLRPC.Message message) {
        return messagePhoto(message) != null || messageImageDocument(message) != null;
    }

    private boolean hasLongPressAnchor() {
        return longPressAnchorLeftPx != Integer.MIN_VALUE;
    }

    private boolean hasSameGroupRandomId(GroupMessageItem item, GroupMessageItem other) {
        return item != null && other != null && item.sourceMessage != null && other.sourceMessage != null
                && item.sourceMessage.random_id != 0L && item.sourceMessage.random_id == other.sourceMessage.random_id;
    }

    private boolean hasSameGroupRedPacketId(GroupMessageItem item, GroupMessageItem other) {
        String redPacketId = groupRedPacketId(item);
        return !TextUtils.isEmpty(redPacketId) && TextUtils.equals(redPacketId, groupRedPacketId(other));
    }

    private void hideGroupCardOverlay() {
        boolean wasVisible = groupCardOverlay != null && groupCardOverlay.getParent() != null;
        if (groupCardOverlay != null && groupCardOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupCardOverlay.getParent()).removeView(groupCardOverlay);
        }
        groupCardOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideGroupNoticeDetail() {
        if (groupNoticeDetailOverlay == null) {
            return;
        }
        if (groupNoticeDetailOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupNoticeDetailOverlay.getParent()).removeView(groupNoticeDetailOverlay);
        }
        groupNoticeDetailOverlay = null;
    }

    private void hideGroupVoiceRecordHint() {
        if (groupVoiceRecordHint != null && groupVoiceRecordHint.getParent() instanceof FrameLayout) {
            ((FrameLayout) groupVoiceRecordHint.getParent()).removeView(groupVoiceRecordHint);
        }
        groupVoiceRecordHint = null;
    }

    private void hideImagePreview() {
        boolean wasVisible = isImagePreviewVisible();
        if (imagePreviewOverlay != null && imagePreviewOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) imagePreviewOverlay.getParent()).removeView(imagePreviewOverlay);
        }
        imagePreviewOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideRecallStatusSubMenu(Context context) {
        if (!longPressRecallSubMenuVisible) {
            return;
        }
        longPressRecallSubMenuVisible = false;
        if (root != null && longPressOverlay != null) {
            buildLongPressOverlay(context);
        }
    }

    private void hideRedPacketOverlay() {
        boolean wasVisible = isRedPacketOverlayVisible();
        if (redPacketOverlay != null && redPacketOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) redPacketOverlay.getParent()).removeView(redPacketOverlay);
        }
        redPacketOverlay = null;
        if (wasVisible) {
            startGroupAutoRefresh();
        }
    }

    private void hideShareCardPicker() {
        if (shareCardPickerOverlay != null && shareCardPickerOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) shareCardPickerOverlay.getParent()).removeView(shareCardPickerOverlay);
        }
        shareCardPickerOverlay = null;
    }

    private int[] imageBubbleSizeDp(GroupMessageItem item) {
        int[] size = GatChatImageUtils.fittedMessageSize(item == null ? null : item.sourceMessage, 236, 260, 120, 100,
                164, 112);
        // Bubble padding, plus extra height when a reply summary is shown.
        return new int[]{size[0] + 16, size[1] + 38 + (item != null && item.hasReplySummary() ? 30 : 0)};
    }

    private String incomingGroupMessageDisplayName(GroupMessageItem item) {
        long senderUserId = groupMessageSenderUserId(item, false);
        String nicknameLabel = groupMemberNicknameLabels.get(senderUserId);
        TLRPC.User user = senderUserId > 0L
                ? MessagesController.getInstance(UserConfig.selectedAccount).getUser(Long.valueOf(senderUserId))
                : null;
        String userName = user == null ? "" : UserObject.getUserName(user);
        String fallbackName = StringDecoder.decodeString("").intern();
        return firstNonEmpty(nicknameLabel, userName,
                item != null && !fallbackName.equals(item.senderName) ? item.senderName : "", fallbackName);
    }

    private int indexOfEquivalentGroupMessage(GroupMessageItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < groupMessages.size(); i++) {
            GroupMessageItem existing = groupMessages.get(i);
            if (existing == null) {
                continue;
            }
            if (!TextUtils.isEmpty(item.messageId) && TextUtils.equals(existing.messageId, item.messageId)) {
                return i;
            }
            if (hasSameGroupRandomId(existing, item)) {
                return i;
            }
            if (hasSameGroupRedPacketId(existing, item)) {
                return i;
            }
            // Same direction and content sent within two seconds counts as the same message.
            if (existing.outgoing == item.outgoing && TextUtils.equals(existing.content, item.content)
                    && TextUtils.equals(existing.replySummary, item.replySummary)
                    && Math.abs(existing.date - item.date) <= 2) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfPreviewImage(ArrayList<TLRPC.Message> list, TLRPC.Message message) {
        if (message == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            TLRPC.Message candidate = list.get(i);
            if (candidate == message || candidate != null && candidate.id == message.id) {
                return i;
            }
        }
        return !list.isEmpty() ? -1 : 0;
    }

    private int inputBarBottomOffsetDp() {
        return panelHeightDp();
    }

    private int inputPanelBottomOffsetDp() {
        return 0;
    }

    private TLRPC.InputPeer inputPeerForCurrentGroup() {
        if (chatId <= 0L) {
            return null;
        }
        return MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(-chatId);
    }

    private int inputStackBottomMarginPx(int panelHeightDp) {
        return AndroidUtilities.dp(s(panelHeightDp));
    }

    private void insertDraftText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (messageInput == null) {
            draftText = (draftText == null ? "" : draftText) + text;
            updateInlineSendButtonVisibility();
            return;
        }
        int selectionStart = Math.max(0, messageInput.getSelectionStart());
        int selectionEnd = Math.max(0, messageInput.getSelectionEnd());
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);
        messageInput.getText().replace(start, end, text);
        messageInput.setSelection(start + text.length());
        draftText = messageInput.getText().toString();
        updateInlineSendButtonVisibility();
    }

    private void insertGroupMention(Context context, GroupMessageItem item, boolean dismissLongPress) {
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (dismissLongPress && longPressMode != 0) {
            dismissLongPressOverlay(context);
        }
        memberPopup = false;
        if (inputPanelMode != 0 || morePanel) {
            switchInputPanel(context, 0, false);
        }
        insertDraftText(StringDecoder.decodeString("").intern() + groupMessageSenderDisplayName(item)
                + StringDecoder.decodeString("").intern());
        AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 80L);
    }

    private boolean isAdminLongPressMode() {
        return longPressMode == 1
                || longPressMode == 2
                || longPressMode == 3
                || longPressMode == 4;
    }

    private boolean isAdminLongPressRightPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && (slice.leftPx == 460 || slice.leftPx == 459) && slice.topPx == 784 && slice.widthPx == 43 && slice.heightPx == 49;
    }

    private boolean isAdminLongPressTopPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.topPx == 556 && slice.widthPx == 49 && slice.heightPx == 43;
    }

    private boolean isAdminPopupAction(String label) {
        boolean adminRecall = StringDecoder.decodeString("").intern().equals(label)
                || StringDecoder.decodeString("").intern().equals(label);
        if (!adminRecall) {
            return false;
        }
        if (adminGroupPsdMode) {
            return true;
        }
        return !memberGroupPsdMode && !adminGroupSimplePopup;
    }

    private boolean isAdminRecallSubMenuSlice(GatSliceStateRenderer.RenderedSlice slice) {
        if (slice == null) {
            return false;
        }
        int right = slice.leftPx + slice.widthPx;
        int bottom = slice.topPx + slice.heightPx;
        return (slice.leftPx >= 488 && right <= 660 && slice.topPx >= 557 && bottom <= 733)
                || slice.matches(460, 626, 33, 37);
    }

    private boolean isCurrentGroupMessage(TLRPC.Message message, long randomId) {
        if (message == null || message.id <= 0) {
            return false;
        }
        long messageDialogId = message.dialog_id != 0 ? message.dialog_id : dialogIdFromMessagePeer(message.peer_id);
        boolean sameGroup = messageDialogId == currentGroupDialogId() || message.out;
        if (!sameGroup) {
            return false;
        }
        if (randomId == 0 || message.random_id == randomId) {
            return true;
        }
        return message.out;
    }

    private boolean isCurrentGroupRedPacketTarget(RedPacketRuntimeState state) {
        long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return clientUserId > 0 && state != null && state.targetUserId == clientUserId;
    }

    private boolean isGlobalRecallAccountType(String accountType) {
        String normalized = accountType == null ? "" : accountType.trim().toLowerCase(Locale.US);
        return normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.contains(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.equals(StringDecoder.decodeString("").intern())
                || normalized.contains(StringDecoder.decodeString("").intern());
    }

    private boolean isGroupAccessBlocked() {
        if (groupDissolved) {
            return true;
        }
        return groupProfileLoaded && !TextUtils.equals(StringDecoder.decodeString(""), groupMemberStatus);
    }

    private boolean isGroupImeVisible() {
        if (root == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = root.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        Rect bounds = new Rect();
        root.getWindowVisibleDisplayFrame(bounds);
        int keyboardHeight = root.getRootView().getHeight() - bounds.bottom;
        return keyboardHeight > AndroidUtilities.dp(100.0F);
    }

    private boolean isGroupMultiSelected(GroupMessageItem item) {
        int messageId = messageIntId(item);
        return messageId > 0 && groupMultiSelectedMessageIds.contains(messageId);
    }

    private static boolean isImageDocument(TLRPC.Document document) {
        return document != null
                && document.mime_type != null
                && document.mime_type.toLowerCase(Locale.US).startsWith(StringDecoder.decodeString(""));
    }

    private boolean isImageLongPressMode() {
        return longPressMode == 2
                || longPressMode == 4
                || longPressMode == 6
                || longPressMode == 8;
    }

    private boolean isImagePreviewVisible() {
        return imagePreviewOverlay != null && imagePreviewOverlay.getParent() != null;
    }

    private boolean isMemberLongPressMode() {
        return longPressMode == 5
                || longPressMode == 6
                || longPressMode == 7
                || longPressMode == 8;
    }

    private boolean isMemberLongPressRightPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.leftPx == 486 && slice.topPx == 782 && slice.widthPx == 43 && slice.heightPx == 49;
    }

    private boolean isMemberLongPressTopPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.topPx == 558 && slice.widthPx == 49 && slice.heightPx == 43;
    }

    private boolean isOwnGroupRedPacket(GroupMessageItem item, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return true;
        }
        long clientUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return clientUserId > 0 && state != null && state.senderUserId == clientUserId;
    }

    private boolean isRedPacketOverlayVisible() {
        return redPacketOverlay != null && redPacketOverlay.getParent() != null;
    }

    private boolean isRemovedGroupMessageId(String messageId) {
        return !TextUtils.isEmpty(messageId) && removedGroupMessageIds.contains(messageId);
    }

    private boolean isSameGroupDialogPreview(MessagesController controller, long dialogId, TLRPC.Message targetMessage) {
        if (controller == null || targetMessage == null) {
            return false;
        }
        ArrayList<MessageObject> dialogMsgs = controller.dialogMessage.get(dialogId);
        if (dialogMsgs == null || dialogMsgs.isEmpty() || dialogMsgs.get(0) == null || dialogMsgs.get(0).messageOwner == null) {
            return false;
        }
        TLRPC.Message preview = dialogMsgs.get(0).messageOwner;
        boolean sameId = targetMessage.id != 0 && preview.id == targetMessage.id;
        boolean sameRandomId = targetMessage.random_id != 0 && preview.random_id == targetMessage.random_id;
        if (!sameId && !sameRandomId) {
            return false;
        }
        return preview.date == targetMessage.date
                && preview.out == targetMessage.out
                && TextUtils.equals(preview.message, targetMessage.message);
    }

    private boolean jsonBoolean(JSONObject object, String name, boolean defaultValue) {
        if (object == null || TextUtils.isEmpty(name) || !object.has(name) || object.isNull(name)) {
            return defaultValue;
        }
        Object value = object.opt(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String normalized = String.valueOf(value).trim().toLowerCase();
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return true;
        }
        if (StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)
                || StringDecoder.decodeString("").intern().equals(normalized)) {
            return false;
        }
        return defaultValue;
    }

    private void keepGroupMessagesAtBottomDuringKeyboardTransition() {
        if (groupMessageScrollView == null || groupMessageContentView == null) {
            return;
        }
        groupMessageScrollView.beginBottomAnchorTransition();
    }

    private int lastGroupLineCodePointCount(String text, Layout layout) {
        if (layout == null || layout.getLineCount() == 0) {
            return text.codePointCount(0, text.length());
        }
        int lineIndex = layout.getLineCount() - 1;
        int start = layout.getLineStart(lineIndex);
        int end = layout.getLineEnd(lineIndex);
        // Trim surrounding whitespace of the last laid-out line
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.codePointCount(start, end);
    }

    private void loadGlobalRecallFromMemberProfile() {
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (userId <= 0L) {
            messagePermissionsLoading = false;
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), userId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            messagePermissionsLoading = false;
            if (!success || data == null) {
                return;
            }
            boolean allowed = isGlobalRecallAccountType(data.optString(StringDecoder.decodeString("").intern(), ""));
            boolean changed = globalMessageRecallAllowed != allowed;
            globalMessageRecallAllowed = allowed;
            if (changed && root != null && longPressMode != 0) {
                buildLongPressOverlay(root.getContext());
            }
        });
    }

    private void loadGroupChatEmojiCatalog(boolean force) {
        if (groupChatEmojiCatalogLoading || (groupChatEmojiCatalogLoaded && !force)) {
            return;
        }
        groupChatEmojiCatalogLoading = true;
        protocolRepository.getChatEmojiCatalog((ok, message, data) -> {
            groupChatEmojiCatalogLoading = false;
            if (!ok || data == null) {
                return;
            }
            String customKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupCustomChatEmojis, data.optJSONArray(customKey), customKey);
            String numberKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupNumberChatEmojis, data.optJSONArray(numberKey), numberKey);
            String zodiacKey = StringDecoder.decodeString("").intern();
            replaceGroupChatEmojiItems(groupZodiacChatEmojis, data.optJSONArray(zodiacKey), zodiacKey);
            groupChatEmojiCatalogLoaded = true;
            if (root != null && inputPanelMode == 2 && groupEmojiCategory != 0) {
                switchInputPanel(root.getContext(), 2, false);
            }
        });
    }

    private void loadGroupHistory(boolean preferCache) {
        if (!shouldUseRealGroupData()) {
            return;
        }
        String detail = StringDecoder.decodeString("").intern() + preferCache + StringDecoder.decodeString("").intern();
        String logPrefix = StringDecoder.decodeString("").intern();
        logGroupChatDetail(logPrefix, detail);
        requestNativeGroupMessages(preferCache, logPrefix);
    }

    private void loadGroupMemberNames() {
        if (groupMemberNamesLoading || chatId <= 0L || !shouldUseRealGroupData()) {
            return;
        }
        groupMemberNamesLoading = true;
        int generation = ++groupMemberNamesRequestGeneration;
        loadGroupMemberNamesPage(generation, "", 0, new HashMap<>(), new HashMap<>());
    }

    private void loadGroupMemberNamesPage(int generation, String nextCursor, int pageIndex, HashMap<Long, String> names, HashMap<Long, String> roles) {
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        try {
            request.put(StringDecoder.decodeString("").intern(), 50);
            if (!TextUtils.isEmpty(nextCursor)) {
                request.put(StringDecoder.decodeString("").intern(), nextCursor);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            // A newer request generation supersedes this one
            if (generation != groupMemberNamesRequestGeneration) {
                return;
            }
            if (success && data != null) {
                JSONArray members = data.optJSONArray(StringDecoder.decodeString("").intern());
                if (members != null) {
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = members.optJSONObject(i);
                        if (member == null) {
                            continue;
                        }
                        long memberUserId = member.optLong(StringDecoder.decodeString("").intern(), 0L);
                        long fallbackUserId = member.optLong(StringDecoder.decodeString("").intern(), memberUserId);
                        if (fallbackUserId <= 0L) {
                            continue;
                        }
                        String displayName = firstNonEmpty(
                                member.optString(StringDecoder.decodeString("").intern(), ""),
                                member.optString(StringDecoder.decodeString("").intern(), ""),
                                member.optString(StringDecoder.decodeString("").intern(), "")
                        );
                        if (!TextUtils.isEmpty(displayName)) {
                            names.put(fallbackUserId, displayName);
                        }
                        roles.put(fallbackUserId, groupRoleLabel(member.optString(StringDecoder.decodeString("").intern(), "")));
                    }
                }
                String response = data.optString(StringDecoder.decodeString("").intern(), "");
                String nextOffset = trimJsonString(response);
                // Follow the cursor to the next page, up to a fixed page limit
                if (!TextUtils.isEmpty(nextOffset) && !TextUtils.equals(nextOffset, nextCursor) && pageIndex < 39) {
                    loadGroupMemberNamesPage(generation, nextOffset, pageIndex + 1, names, roles);
                    return;
                }
            }
            finishLoadingGroupMemberNames(generation, names, roles);
        });
    }

    private void loadGroupProfile(boolean preferCache) {
        if (chatId <= 0L || memberGroupPsdMode || adminGroupPsdMode || adminGroupRedPacketVariant != 0 || groupProfileLoading || (groupProfileLoaded && !preferCache)) {
            return;
        }
        groupProfileLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            groupProfileLoading = false;
            JSONObject profile = data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern());
            logGroupChatDetail(StringDecoder.decodeString("").intern(), new StringBuilder(StringDecoder.decodeString("").intern())
                    .append(success)
                    .append(StringDecoder.decodeString("").intern())
                    .append(data == null ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern())
                    .append(StringDecoder.decodeString("").intern())
                    .append(profile != null ? profile.optString(StringDecoder.decodeString("").intern(), "") : "")
                    .append(StringDecoder.decodeString("").intern())
                    .append(firstNonEmpty(message, StringDecoder.decodeString("").intern()))
                    .toString());
            if (!success || data == null) {
                return;
            }
            groupProfileLoaded = true;
            boolean changed = applyGroupProfileData(data);
            loadGroupMemberNames();
            loadGroupSystemNotices();
            if (changed && root != null) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadGroupRedPacketDetailForOverlay(Context context, GroupMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        if (state == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        state.loading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
            putGroupPayload(request);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            RedPacketRuntimeState latest = groupRedPacketRuntimeState(item, payload, true);
            latest.loading = false;
            latest.detailLoaded = true;
            if (success) {
                latest.apply(data == null ? null : data.optJSONObject(StringDecoder.decodeString("").intern()));
            } else {
                latest.message = TextUtils.isEmpty(message) ? StringDecoder.decodeString("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(latest.message, StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
            if (isRedPacketOverlayVisible()) {
                showGroupRedPacketDetailOverlay(context, item, payload);
            }
        });
    }

    private void loadGroupSystemNotices() {
        if (groupSystemNoticesLoading || chatId <= 0L || !shouldUseRealGroupData()) {
            return;
        }
        groupSystemNoticesLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        try {
            request.put(StringDecoder.decodeString("").intern(), 40);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            groupSystemNoticesLoading = false;
            if (!success || data == null) {
                return;
            }
            JSONArray list = data.optJSONArray(StringDecoder.decodeString("").intern());
            ArrayList<GroupMessageItem> messages = new ArrayList<>();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null || !shouldShowGroupSystemNotice(item.optString(StringDecoder.decodeString("").intern(), ""))) {
                        continue;
                    }
                    String text = item.optString(StringDecoder.decodeString("").intern(), "").trim();
                    if (TextUtils.isEmpty(text)) {
                        continue;
                    }
                    String sender = firstNonEmpty(
                            item.optString(StringDecoder.decodeString("").intern(), ""),
                            item.optString(StringDecoder.decodeString("").intern(), ""),
                            StringDecoder.decodeString("").intern() + i
                    );
                    int timestamp = (int) item.optLong(StringDecoder.decodeString("").intern(), 0L);
                    String time = item.optString(StringDecoder.decodeString("").intern(), "");
                    messages.add(new GroupMessageItem(sender, StringDecoder.decodeString("").intern(), text, "", "", time, "", false, timestamp, i, null));
                }
            }
            // Only rebuild when the notice list actually changed
            String oldSignature = groupMessageListSignature(groupSystemNoticeMessages);
            String nextSignature = groupMessageListSignature(messages);
            groupSystemNoticeMessages.clear();
            groupSystemNoticeMessages.addAll(messages);
            if (!TextUtils.equals(oldSignature, nextSignature) && root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadMessageActionPermissions(boolean preferCache) {
        if (!shouldUseRealGroupData() || messagePermissionsLoading || ((globalMessageRecallAllowed || currentGroupRecallAllowed) && !preferCache)) {
            return;
        }
        messagePermissionsLoading = true;
        JSONObject request = new JSONObject();
        putGroupPayload(request);
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), request, (success, message, data) -> {
            String globalKey = StringDecoder.decodeString("").intern();
            // Fall back to the member profile when the permission response is unusable
            if (!success || data == null || !data.has(globalKey)) {
                loadGlobalRecallFromMemberProfile();
                return;
            }
            messagePermissionsLoading = false;
            boolean nextGlobal = data.optBoolean(globalKey, false);
            boolean nextCurrent = data.optBoolean(StringDecoder.decodeString("").intern(), false);
            boolean changed = globalMessageRecallAllowed != nextGlobal || currentGroupRecallAllowed != nextCurrent;
            globalMessageRecallAllowed = nextGlobal;
            currentGroupRecallAllowed = nextCurrent;
            if (changed && root != null && longPressMode != 0) {
                buildLongPressOverlay(root.getContext());
            }
        });
    }

    private static final int GROUP_READ_MARK_MIN_INTERVAL_MS = 1500;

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
        TLObject sent = request;
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_channels_readHistory channelRequest = new TLRPC.TL_channels_readHistory();
            channelRequest.channel = MessagesController.getInputChannel(peer);
            sent = channelRequest;
        }
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(sent, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupReadMarkInFlight = false;
            if (error != null || !(response instanceof TLRPC.TL_messages_affectedMessages)) {
                return;
            }
            TLRPC.TL_messages_affectedMessages affectedMessages = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affectedMessages.pts, -1, affectedMessages.pts_count);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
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

    private static final int LONG_PRESS_MENU_SIDE_INSET_DP = 18;
    private static final int INPUT_DP = 79;

    private GroupMeasuredText measureGroupMessageText(String text, int widthDp) {
        TextView measureTextView = text(messageMeasureContext(), text, 16, 0xFF000000, false);
        configureGroupMessageTextView(measureTextView);
        measureTextView.measure(
                View.MeasureSpec.makeMeasureSpec(groupSourceDpToActualPx(widthDp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        Layout measuredLayout = measureTextView.getLayout();
        int lineCount = 1;
        if (measuredLayout != null) {
            lineCount = Math.max(1, measuredLayout.getLineCount());
        }
        int measuredTextWidthDp = 1;
        int lastLineWidthDp = 0;
        if (measuredLayout != null) {
            for (int i = 0; i < lineCount; i++) {
                int lineWidthDp = groupActualPxToSourceDpCeil((int) Math.ceil(measuredLayout.getLineWidth(i)));
                measuredTextWidthDp = Math.max(measuredTextWidthDp, lineWidthDp);
                if (i == lineCount - 1) {
                    lastLineWidthDp = lineWidthDp;
                }
            }
        }
        int measuredHeightDp = groupActualPxToSourceDpCeil(measureTextView.getMeasuredHeight());
        int lastLineCodePointCount = lastGroupLineCodePointCount(text, measuredLayout);
        return new GroupMeasuredText(
                lineCount,
                measuredTextWidthDp,
                lastLineWidthDp,
                measuredHeightDp,
                lastLineCodePointCount
        );
    }

    private int[] memberLongPressMenuBoundsPx(int mode) {
        if (mode == 2) {
            return new int[]{};
        }
        if (mode == 3) {
            return new int[]{};
        }
        if (mode == 4) {
            return new int[]{};
        }
        return new int[]{};
    }

    private int[] memberLongPressMenuOffsetPx(int mode) {
        if (!hasLongPressAnchor()) {
            return new int[]{0, 0};
        }
        int[] bounds = memberLongPressMenuBoundsPx(mode);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        int filledRight = bounds[4];
        int anchorCenter = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        int minTarget = LONG_PRESS_MENU_SIDE_INSET_DP;
        int maxTarget = Math.max(minTarget, 1107 - width);
        int minTop = 330;
        int maxTop = Math.max(minTop, 2182 - height);
        int anchoredTop = anchoredLongPressMenuTopPx(height, minTop, maxTop);

        int targetLeft;
        if (mode >= 3) {
            targetLeft = anchorCenter - width / 2;
        } else {
            targetLeft = anchorCenter - (filledRight - left);
        }
        targetLeft = clampPx(targetLeft, minTarget, maxTarget);
        return new int[]{targetLeft - left, anchoredTop - top};
    }

    // Maps the current long-press mode to the member menu layout state (1..4).
    private int memberLongPressState() {
        int longPressMode = this.longPressMode;
        if (longPressMode == 7) {
            return 1;
        }
        if (longPressMode == 8) {
            return 2;
        }
        if (longPressMode == 5) {
            return 3;
        }
        if (longPressMode == 6) {
            return 4;
        }
        return 1;
    }

    private void mentionSelectedGroupMessageSender(Context context) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (!validGroupMentionTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        insertGroupMention(context, item, true);
    }

    private void mergeLocallyConfirmedGroupMessages(ArrayList<GroupMessageItem> items) {
        if (locallyConfirmedGroupMessages.isEmpty()) {
            return;
        }
        for (GroupMessageItem confirmed : locallyConfirmedGroupMessages) {
            if (confirmed == null || isRemovedGroupMessageId(confirmed.messageId) || containsGroupMessageId(items, confirmed.messageId)) {
                continue;
            }
            items.add(confirmed);
        }
    }

    private int messageAreaBottomInsetDp() {
        if (groupMultiSelectMode) {
            return 0;
        }
        return INPUT_DP + panelHeightDp();
    }

    private TLRPC.Message messageFromShortChatUpdate(TLRPC.TL_updateShortChatMessage update, long randomId) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = update.id;
        message.local_id = update.id;
        message.dialog_id = -update.chat_id;
        message.out = update.out;
        message.unread = update.out;
        message.media_unread = false;
        message.message = update.message == null ? "" : update.message;
        message.date = update.date;
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = update.from_id;
        message.peer_id = new TLRPC.TL_peerChat();
        message.peer_id.chat_id = update.chat_id;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        return message;
    }

    private static TLRPC.Document messageImageDocument(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.document == null) {
            return null;
        }
        TLRPC.Document document = message.media.document;
        return isImageDocument(document) ? document : null;
    }

    private int messageIntId(GroupMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return 0;
        }
        try {
            return Integer.parseInt(item.messageId);
        } catch (Exception e) {
            return 0;
        }
    }

    private Context messageMeasureContext() {
        Context context = getParentActivity();
        return context == null ? ApplicationLoader.applicationContext : context;
    }

    private static TLRPC.Photo messagePhoto(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.photo == null || message.media.photo instanceof TLRPC.TL_photoEmpty) {
            return null;
        }
        return message.media.photo;
    }

    private int morePanelHeightDp() {
        return 200;
    }

    private int morePanelIconWidthDp(int drawableResId) {
        if (drawableResId == R.drawable.im_chat_more_camera) {
            return 41;
        }
        if (drawableResId == R.drawable.im_chat_more_album || drawableResId == R.drawable.im_chat_more_card) {
            return 46;
        }
        if (drawableResId == R.drawable.im_chat_more_redpacket) {
            return 30;
        }
        if (drawableResId == R.drawable.im_chat_more_group_card) {
            return 48;
        }
        return 34;
    }

    private int morePanelRowTopDp(int row) {
        return row * 82 + 30;
    }

    private void moveRenderedSlicePx(GatSliceStateRenderer.RenderedSlice slice, int leftPx, int topPx) {
        if (!(slice.view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) slice.view.getLayoutParams();
        layoutParams.leftMargin = AndroidUtilities.dp(sourceDp(leftPx));
        layoutParams.topMargin = AndroidUtilities.dp(sourceDp(topPx));
        slice.view.setLayoutParams(layoutParams);
    }

    private MessageObject nativeGroupMessageObject(GroupMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        if (item.nativeMessageObject == null) {
            try {
                item.nativeMessageObject = new MessageObject(currentAccount, item.sourceMessage, true, true);
                if (item.qaUseCustomPhoto) {
                    item.nativeMessageObject.useCustomPhoto = true;
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (item.nativeMessageObject != null && !TextUtils.isEmpty(item.sourceMessage.attachPath) && new File(item.sourceMessage.attachPath).exists()) {
            item.nativeMessageObject.attachPathExists = true;
        }
        return item.nativeMessageObject;
    }

    private String nativeMessageObjectsSignature(ArrayList<MessageObject> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (MessageObject message : messages) {
            if (message == null || message.messageOwner == null) {
                continue;
            }
            TLRPC.Message owner = message.messageOwner;
            builder.append(owner.id).append(':').append(owner.random_id).append(':').append(owner.date).append(':').append(owner.message == null ? 0 : owner.message.hashCode()).append(';');
        }
        return builder.toString();
    }

    private GatGroupInfoActivity newGroupInfoActivity() {
        return new GatGroupInfoActivity()
                .setGroupContext(currentGroupId(), chatId, groupTitle, currentGroupMemberCount());
    }

    private GatRedPacketActivity newGroupRedPacketActivity(int redPacketMode) {
        return new GatRedPacketActivity(redPacketMode)
                .setGroupContext(currentGroupId(), chatId, groupTitle, currentGroupMemberCount());
    }

    private GatGroupTransferActivity newGroupTransferActivity(int transferMode) {
        return new GatGroupTransferActivity(transferMode)
                .setGroupContext(currentGroupId(), chatId, groupTitle);
    }

    private int nextConfirmedGroupMessageId(int requestedId) {
        int maxGroupMessageId = maxKnownGroupMessageId();
        return requestedId <= maxGroupMessageId ? maxGroupMessageId + 1 : requestedId;
    }

    private long nextRandomId() {
        long random = 0;
        while (random == 0) {
            random = Utilities.random.nextLong();
        }
        return random;
    }

    private static String normalizeGroupChatEmojiMime(String mimeType, String fileName) {
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.US);
        String defaultMime = StringDecoder.decodeString("").intern();
        if (mime.equals(defaultMime)) {
            return mime;
        }
        String lastSuffixesMime = StringDecoder.decodeString("").intern();
        if (mime.equals(lastSuffixesMime)
                || mime.equals(StringDecoder.decodeString("").intern())) {
            return mime;
        }
        String secondSuffixMime = StringDecoder.decodeString("").intern();
        if (mime.equals(secondSuffixMime)) {
            return mime;
        }
        String firstSuffixMime = StringDecoder.decodeString("").intern();
        if (mime.equals(firstSuffixMime)) {
            return mime;
        }
        String lowerName = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return firstSuffixMime;
        }
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return secondSuffixMime;
        }
        if (lowerName.endsWith(StringDecoder.decodeString("").intern())
                || lowerName.endsWith(StringDecoder.decodeString("").intern())) {
            return lastSuffixesMime;
        }
        return defaultMime;
    }

    private void normalizeOutgoingGroupMessageUnread(TLRPC.Message message) {
        if (message == null || !message.out || message.id <= 0) {
            return;
        }
        Integer maxReadOutbox = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(currentGroupDialogId());
        message.unread = maxReadOutbox == null || message.id > maxReadOutbox;
    }

    private String normalizedCardTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        return title
                .replace(StringDecoder.decodeString("").intern(), "")
                .replace(StringDecoder.decodeString("").intern(), "")
                .trim();
    }

    private void onLongPressMenuClicked(Context context, String action) {
        if (!TextUtils.isEmpty(action) && action.startsWith(StringDecoder.decodeString("").intern())) {
            mentionSelectedGroupMessageSender(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            setSelectedGroupMessageSenderAdmin(context, true);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            setSelectedGroupMessageSenderAdmin(context, false);
            return;
        }
        String recallAction = StringDecoder.decodeString("").intern();
        String recallOtherAction = StringDecoder.decodeString("").intern();
        if (recallAction.equals(action) || recallOtherAction.equals(action)) {
            if (canShowRecallStatusSubMenu()) {
                showRecallStatusSubMenu(context);
                return;
            }
        }
        String recallStatusAction = StringDecoder.decodeString("").intern();
        String recallStatusOtherAction = StringDecoder.decodeString("").intern();
        if (!recallStatusAction.equals(action) &&
                !recallStatusOtherAction.equals(action)) {
            hideRecallStatusSubMenu(context);
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            copySelectedMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                StringDecoder.decodeString("").intern().equals(action)) {
            quoteSelectedMessage(context, action);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            enterGroupMultiSelectMode(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            saveSelectedImage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            addSelectedImageToEmoji(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitCollectMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitForwardMessage(context);
            return;
        }
        if (recallStatusAction.equals(action) ||
                recallStatusOtherAction.equals(action)) {
            submitDeleteOrRevokeGroupMessage(context, recallAction,
                    recallStatusAction.equals(action));
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                recallAction.equals(action) ||
                recallOtherAction.equals(action)) {
            submitDeleteOrRevokeGroupMessage(context, action);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            submitPinGroupMessage(context);
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action) ||
                StringDecoder.decodeString("").intern().equals(action)) {
            submitReportSelectedGroupMessage(context);
            return;
        }
        Toast.makeText(context, action + StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
    }

    private void onMoreItemClicked(Context context, String action) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openCameraEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openImagePicker(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openFileEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openRedPacketEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            dismissInputPanelForAction(context);
            openTransferEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            if (!ensureGroupCardFeatureEnabled(context)) {
                return;
            }
            dismissInputPanelForAction(context);
            openContactCardEntry(context);
        } else if (StringDecoder.decodeString("").intern().equals(action)) {
            if (!ensureGroupCardFeatureEnabled(context)) {
                return;
            }
            dismissInputPanelForAction(context);
            openGroupCardEntry(context);
        }
    }

    private void openApprovedTransferEntry(Context context) {
        presentFragment(newGroupTransferActivity(0)
                .setFinancialCardPermission(() -> ensureGroupSendAllowedForPanel(context))
                .setTransferCompletionDelegate((chatId, groupId, title, amountStroop, recipient, status, memo, cardId) -> {
                    groupHistoryLoaded = false;
                    scheduleGroupHistoryRefresh(900);
                }));
    }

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
        fragment.setDelegate((fragment1, dids, message, param, notify, scheduleDate, scheduleRepeatPeriod, topicsFragment) -> {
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

    private void openRedPacketMessage(Context context, GroupMessageItem item) {
        RedPacketPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.redPacketPayload();
        }
        if (payload == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payload.redPacketId)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (redPacketEntryLoading) {
            return;
        }
        redPacketEntryLoading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        RedPacketPayload targetPayload = payload;
        GatProtocolRepository.BizRawCallback callback = (success, message, response) -> {
            redPacketEntryLoading = false;
            if (root != null && !isPaused()) {
                JSONObject data;
                if (response == null) {
                    data = null;
                } else {
                    data = response.optJSONObject(StringDecoder.decodeString("").intern());
                }
                // Only open the overlay when the server answered for the same red packet
                if (success && data != null
                        && targetPayload.redPacketId.equals(data.optString(StringDecoder.decodeString("").intern()))) {
                    RedPacketRuntimeState state = groupRedPacketRuntimeState(item, targetPayload, true);
                    state.apply(data);
                    if (state.exclusive && !isOwnGroupRedPacket(item, state) && !isCurrentGroupRedPacketTarget(state)) {
                        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showRedPacketOverlay(context, item, targetPayload);
                    return;
                }
                Toast.makeText(context,
                        firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()),
                                StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), request, callback);
    }

    private void openTransferEntry(Context context) {
        GatRealNameGate.requireApproved(this, () -> openApprovedTransferEntry(context));
    }

    private void openTransferMessage(Context context, GroupMessageItem item) {
        TransferPayload payload;
        if (item == null) {
            payload = null;
        } else {
            payload = item.transferPayload();
        }
        if (payload == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payload.orderId)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (transferDetailLoading) {
            return;
        }
        transferDetailLoading = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decodeString("").intern(), payload.orderId);
        } catch (Exception ignored) {
        }
        TransferPayload targetPayload = payload;
        GatProtocolRepository.BizRawCallback callback = (success, message, response) -> {
            transferDetailLoading = false;
            GatTransferActivity.presentGroupDetail(this, targetPayload.orderId, success, message, response);
        };
        GatNativeChat.request(this, StringDecoder.decodeString("").intern(), request, callback);
    }

    private int panelHeightDp() {
        int mode = this.inputPanelMode;
        if (mode != 0 && mode != 3 || morePanel) {
            if (mode != 1 && !morePanel) {
                return 200;
            }
            return morePanelHeightDp();
        }
        return 0;
    }

    // Accepts a number optionally preceded by one of the known id prefixes
    private static long parseFlexibleLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String trimmed = value.trim();
        if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(5);
        } else if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(6);
        } else if (trimmed.startsWith(StringDecoder.decodeString("").intern())) {
            trimmed = trimmed.substring(5);
        }
        try {
            return Long.parseLong(trimmed);
        } catch (Exception e) {
            return 0L;
        }
    }

    private TLRPC.Peer peerForCurrentGroup() {
        TLRPC.InputPeer inputPeer = inputPeerForCurrentGroup();
        if (inputPeer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_peerChannel channel = new TLRPC.TL_peerChannel();
            channel.channel_id = inputPeer.channel_id;
            return channel;
        }
        TLRPC.TL_peerChat chat = new TLRPC.TL_peerChat();
        chat.chat_id = inputPeer != null && inputPeer.chat_id != 0L ? inputPeer.chat_id : chatId;
        return chat;
    }

    private void persistSelectedPhotoAccess(Intent intent, ArrayList<Uri> uris) {
        if (intent == null) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return;
        }
        for (Uri uri : uris) {
            try {
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    private void playGroupVoiceWithRoute(Context context, GroupMessageItem item, boolean useEarpiece) {
        MessageObject messageObject;
        if (item == null) {
            messageObject = null;
        } else {
            messageObject = item.playbackMessage();
        }
        if (messageObject == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        boolean alreadyPlaying = controller.isPlayingMessage(messageObject) && !controller.isMessagePaused();
        controller.setVoicePlaybackUseEarpiece(useEarpiece);
        if (!alreadyPlaying && !controller.playMessage(messageObject)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void putGroupPayload(JSONObject request) {
        if (request == null) {
            return;
        }
        try {
            request.put(StringDecoder.decodeString("").intern(), currentGroupId());
            long chatId = this.chatId;
            if (chatId > 0L) {
                request.put(StringDecoder.decodeString("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    private void putMessageActionPayload(JSONObject request) throws Exception {
        putGroupPayload(request);
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageId());
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageType());
        request.put(StringDecoder.decodeString("").intern(), currentLongPressMessageContent());
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private View qaGroupMessageAvatar(Context context, int drawableRes) {
        BackupImageView view = new BackupImageView(context);
        view.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        view.setRoundRadius(px(21.0F));
        view.setImageDrawable(context.getDrawable(drawableRes));
        return view;
    }

    private void quoteSelectedMessage(Context context, String text) {
        int messageId = currentLongPressMessageIdInt();
        if (messageId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        replyToGroupMessageId = messageId;
        replyToGroupSummary = summarizeGroupReplyContent(currentLongPressMessageContent());
        inputPanelMode = 0;
        morePanel = false;
        memberPopup = false;
        dismissLongPressOverlay(context);
        if (root != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
        AndroidUtilities.runOnUIThread(this::focusGroupMessageInputAndShowKeyboard, 90L);
    }

    private View realGroupMessageAvatar(Context context, GroupMessageItem item, boolean outgoing, float radiusDp) {
        long senderUserId = groupMessageSenderUserId(item, outgoing);
        if (senderUserId <= 0L) {
            return null;
        }
        TLRPC.User user = MessagesController.getInstance(UserConfig.selectedAccount).getUser(senderUserId);
        if (user == null && outgoing) {
            user = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(UserConfig.selectedAccount).putUser(user, false);
            }
        }
        if (user == null) {
            // Placeholder user so the avatar drawable can still show initials
            user = new TLRPC.TL_user();
            user.id = senderUserId;
            user.first_name = firstNonEmpty(item == null ? "" : item.senderName, StringDecoder.decodeString("").intern());
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(18.0F));
        avatarDrawable.setInfo(UserConfig.selectedAccount, user);
        BackupImageView view = new BackupImageView(context);
        view.getImageReceiver().setCurrentAccount(UserConfig.selectedAccount);
        view.setRoundRadius(px(radiusDp));
        if (user.photo == null) {
            view.setImageDrawable(avatarDrawable);
        } else {
            view.setForUserOrChat(user, avatarDrawable);
        }
        return view;
    }

    private void rebuild(Context context) {
        boolean shouldRestoreFocus = shouldRestoreGroupInputFocusAfterRebuild();
        boolean imeVisible = shouldRestoreFocus && isGroupImeVisible();
        boolean restoreFocus = shouldRestoreFocus && (imeVisible || AndroidUtilities.usingHardwareInput);
        stopGroupNoticeMarquee();
        root.removeAllViews();
        appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        gatLockButton = null;
        longPressOverlay = null;
        imagePreviewOverlay = null;
        groupNoticeDetailOverlay = null;
        messageInput = null;
        groupMessageScrollView = null;
        groupMessageContentView = null;
        inlineSendButton = null;
        groupVoiceInputButton = null;
        inputBarView = null;
        activeBottomPanel = null;
        plusButtonView = null;
        redPacketOverlay = null;
        groupCardOverlay = null;
        shareCardPickerOverlay = null;
        groupMultiSelectMessageItems.clear();
        groupMultiSelectBubbleViews.clear();
        groupMultiSelectNativeCells.clear();
        groupMultiSelectSelectorViews.clear();
        groupMultiSelectCountView = null;
        if (memberGroupPsdMode) {
            buildMemberGroupSliceState(context, memberPopup ? 4 : 3);
            attachGatLockButton();
            restoreGroupInputFocusAfterRebuild(restoreFocus, imeVisible);
            return;
        }
        buildTopBar(context);
        buildNotice(context);
        buildMessageArea(context);
        buildInputBar(context);
        if (inputPanelMode == 2) {
            buildEmojiPanel(context);
        } else if (morePanel) {
            buildMorePanel(context);
        }
        if (memberPopup) {
            buildMemberPopup(context);
        }
        if (longPressMode != 0) {
            buildLongPressOverlay(context);
        }
        attachGatLockButton();
        restoreGroupInputFocusAfterRebuild(restoreFocus, imeVisible);
    }

    private void reconcileOutgoingGroupReadState(List<GroupMessageItem> items) {
        long dialogId = currentGroupDialogId();
        if (items != null && !items.isEmpty() && dialogId != 0L) {
            Integer readOutboxMax = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(dialogId);
            if (readOutboxMax != null) {
                markOutgoingGroupMessagesRead(items, readOutboxMax);
            }
        }
    }

    private String redPacketCardGreeting(String greeting) {
        String trimmed;
        if (greeting == null) {
            trimmed = "";
        } else {
            trimmed = greeting.trim();
        }
        return trimmed.length() > 9 ? trimmed.substring(0, 9) + StringDecoder.decodeString("").intern() : trimmed;
    }

    private int redPacketClaimHintExtraDp(GroupMessageItem item) {
        return TextUtils.isEmpty(groupRedPacketClaimHint(item, item == null ? null : item.redPacketPayload())) ? 0 : 28;
    }

    private TextView redPacketOverlayText(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = text(context, value, sizeSp, color, bold);
        view.setIncludeFontPadding(true);
        return view;
    }

    private void refreshGroupMessageNames() {
        refreshGroupMessageNames(groupMessages);
        refreshGroupMessageNames(locallyConfirmedGroupMessages);
    }

    private void refreshGroupMessageNames(List<GroupMessageItem> items) {
        if (items == null) {
            return;
        }
        for (GroupMessageItem item : items) {
            if (item != null && !item.isSystemNotice()) {
                item.senderName = item.outgoing ? currentUserDisplayNameForGroupMessage()
                        : incomingGroupMessageDisplayName(item);
            }
        }
    }

    private boolean refreshGroupMultiSelectViews() {
        if (groupMultiSelectMode && (!groupMultiSelectBubbleViews.isEmpty() || !groupMultiSelectNativeCells.isEmpty())) {
            for (Integer messageId : groupMultiSelectBubbleViews.keySet()) {
                GroupMessageItem item = groupMultiSelectMessageItems.get(messageId);
                FrameLayout bubble = groupMultiSelectBubbleViews.get(messageId);
                if (item != null && bubble != null) {
                    boolean selected = groupMultiSelectedMessageIds.contains(messageId);
                    bubble.setBackground(roundRect(item.outgoing ? -9901501 : -1, 14,
                            selected ? -15299073 : item.outgoing ? 0 : -1973791));
                    TextView selector = groupMultiSelectSelectorViews.get(messageId);
                    if (selector != null) {
                        selector.setText(selected ? StringDecoder.decodeString("").intern() : "");
                        selector.setBackground(roundRect(selected ? -15299073 : -1, 12, -15299073));
                    }
                }
            }
            for (Integer messageId : groupMultiSelectNativeCells.keySet()) {
                ChatMessageCell cell = groupMultiSelectNativeCells.get(messageId);
                if (cell == null) {
                    continue;
                }
                boolean selected = groupMultiSelectedMessageIds.contains(messageId);
                cell.setChecked(selected, selected, true);
                cell.setDrawSelectionBackground(selected);
                cell.setCheckPressed(false, selected);
                if (cell.getParent() instanceof View) {
                    ((View) cell.getParent()).invalidate();
                }
            }
            TextView countView = this.groupMultiSelectCountView;
            if (countView != null) {
                countView.setText(StringDecoder.decodeString("").intern() + groupMultiSelectedMessageIds.size()
                        + StringDecoder.decodeString("").intern());
            }
            return true;
        }
        return false;
    }

    private void refreshGroupRedPacketOverlayState(
            final Context context,
            final GroupMessageItem item,
            final RedPacketPayload payload,
            final TextView senderView,
            final TextView contentView,
            final TextView metaView,
            final TextView actionView,
            final TextView detailsView
    ) {
        String itemKey = groupRedPacketKey(item, payload);
        if (TextUtils.isEmpty(itemKey) || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        state.loading = true;
        renderGroupRedPacketOverlayState(context, item, payload, senderView, contentView, metaView, actionView, detailsView);
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            putGroupPayload(params);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, message, data) -> {
            RedPacketRuntimeState latest = groupRedPacketRuntimeState(item, payload, true);
            latest.loading = false;
            if (ok) {
                JSONObject detail = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
                latest.apply(detail);
            } else {
                latest.message = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(latest.message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            renderGroupRedPacketOverlayState(context, item, payload, senderView, contentView, metaView, actionView, detailsView);
        });
    }

    private void refreshOutgoingGroupMessageNames() {
        refreshGroupMessageNames();
    }

    private void registerNativeGroupObservers() {
        if (nativeGroupObserversRegistered || !shouldUseRealGroupData() || !nativeGroupUiActive) {
            return;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().addObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().addObserver(this, NotificationCenter.voiceTranscriptionUpdate);
        nativeGroupObserversRegistered = true;
        logGroupChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void rememberCurrentGroupForChatList() {
        if (!shouldUseRealGroupData() || chatId <= 0L) {
            return;
        }
        GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
    }

    private void rememberLocallyConfirmedGroupMessage(GroupMessageItem message) {
        removeGroupMessageId(groupMessages, message.messageId);
        removeGroupMessageId(locallyConfirmedGroupMessages, message.messageId);
        String redPacketId = groupRedPacketId(message);
        if (!TextUtils.isEmpty(redPacketId)) {
            removeDuplicateGroupRedPackets(groupMessages, redPacketId, -1);
            removeDuplicateGroupRedPackets(locallyConfirmedGroupMessages, redPacketId, -1);
        }
        groupMessages.add(message);
        locallyConfirmedGroupMessages.add(message);
        Collections.sort(groupMessages, (left, right) -> {
            if (left.date != right.date) {
                return Integer.compare(left.date, right.date);
            }
            return Integer.compare(left.localOrder, right.localOrder);
        });
        if (locallyConfirmedGroupMessages.size() > 20) {
            locallyConfirmedGroupMessages.remove(0);
        }
    }

    private void rememberRemovedGroupMessageIds(List<Integer> ids) {
        if (ids == null) {
            return;
        }
        for (Integer id : ids) {
            if (id == null || id <= 0) {
                continue;
            }
            String safeId = String.valueOf(id);
            if (!removedGroupMessageIds.contains(safeId)) {
                removedGroupMessageIds.add(safeId);
            }
        }
        while (removedGroupMessageIds.size() > 80) {
            removedGroupMessageIds.remove(0);
        }
    }

    private boolean removeDuplicateGroupRedPackets(ArrayList<GroupMessageItem> target, String redPacketId, int keepIndex) {
        boolean removed = false;
        if (target == null || TextUtils.isEmpty(redPacketId)) {
            return false;
        }
        for (int index = target.size() - 1; index >= 0; index--) {
            if (index == keepIndex) {
                continue;
            }
            if (TextUtils.equals(redPacketId, groupRedPacketId(target.get(index)))) {
                target.remove(index);
                removed = true;
            }
        }
        return removed;
    }

    private void removeGroupMessageId(ArrayList<GroupMessageItem> target, String messageId) {
        for (int index = target.size() - 1; index >= 0; index--) {
            if (TextUtils.equals(target.get(index).messageId, messageId)) {
                target.remove(index);
            }
        }
    }

    private void renderGroupRedPacketOverlayState(
            final Context context,
            final GroupMessageItem item,
            final RedPacketPayload payload,
            final TextView senderView,
            final TextView contentView,
            final TextView metaView,
            final TextView actionView,
            final TextView detailsView
    ) {
        if (redPacketOverlay == null || payload == null) {
            return;
        }
        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, false);
        contentView.setText(state != null && !TextUtils.isEmpty(state.greeting) ? state.greeting : payload.greeting);
        senderView.setText(groupRedPacketSenderText(item, payload));
        boolean opened = state != null && state.opened;
        boolean expired = state != null && state.isExpired();
        boolean loading = state != null && state.loading;
        boolean fullyClaimed = groupRedPacketFullyClaimed(state);
        boolean exclusive = state != null && state.exclusive;
        String receiverAmount = state != null
                && state.opened
                && state.exclusive
                && !TextUtils.isEmpty(state.receiverAmountDisplay)
                ? state.receiverAmountDisplay
                : (state != null && !TextUtils.isEmpty(state.claimAmountDisplay)
                ? state.claimAmountDisplay
                : payload.amountDisplay);
        actionView.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);
        detailsView.setEnabled(true);
        detailsView.setAlpha(1f);
        // Status shown for an exclusive packet that is already settled
        String exclusiveDoneStatus = StringDecoder._se_v1("").intern();
        String detailsText = StringDecoder._se_v1("").intern();
        if (opened) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    exclusive
                            ? exclusiveDoneStatus
                            : StringDecoder._se_v1("").intern(),
                    exclusive ? receiverAmount : ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (expired) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (loading) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(StringDecoder._se_v1("").intern());
            detailsView.setEnabled(false);
            detailsView.setAlpha(0.72f);
            detailsView.setVisibility(View.VISIBLE);
            return;
        }
        if (exclusive) {
            boolean missed = fullyClaimed || (state != null && state.openedCount > 0);
            setGroupRedPacketOverlayStatus(
                    metaView,
                    missed
                            ? exclusiveDoneStatus
                            : StringDecoder._se_v1("").intern(),
                    ""
            );
            if (!missed && isCurrentGroupRedPacketTarget(state)) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setEnabled(true);
                actionView.setAlpha(1f);
                actionView.setOnClickListener(v -> claimGroupRedPacketFromOverlay(context, item, payload, senderView, contentView, metaView, actionView, detailsView));
                return;
            }
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (fullyClaimed) {
            setGroupRedPacketOverlayStatus(
                    metaView,
                    StringDecoder._se_v1("").intern(),
                    ""
            );
            detailsView.setText(detailsText);
            detailsView.setVisibility(View.VISIBLE);
            detailsView.setOnClickListener(v -> showGroupRedPacketDetailOverlay(context, item, payload));
            return;
        }
        setGroupRedPacketOverlayStatus(
                metaView,
                groupRedPacketProgressText(
                        state,
                        StringDecoder._se_v1("").intern()
                ),
                ""
        );
        actionView.setVisibility(View.VISIBLE);
        actionView.setEnabled(true);
        actionView.setAlpha(1f);
        actionView.setOnClickListener(v -> claimGroupRedPacketFromOverlay(context, item, payload, senderView, contentView, metaView, actionView, detailsView));
    }

    private void replaceGroupChatEmojiItems(ArrayList<ChatEmojiItem> target, JSONArray source, String packName) {
        target.clear();
        if (source == null) {
            return;
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null) {
                target.add(ChatEmojiItem.from(item, packName));
            }
        }
    }

    private void requestNativeGroupMessages(boolean forceRefresh, String reason) {
        if (!shouldUseRealGroupData()) {
            return;
        }
        String reasonPrefix = StringDecoder._se_v1("").intern();
        String forceLabel = StringDecoder._se_v1("").intern();
        String requestDetails = reasonPrefix + reason
                + forceLabel + forceRefresh
                + StringDecoder._se_v1("").intern() + groupHistoryLoading
                + StringDecoder._se_v1("").intern() + groupHistoryLoaded
                + StringDecoder._se_v1("").intern() + isGroupAccessBlocked();
        logGroupChatDetail(StringDecoder._se_v1("").intern(), requestDetails);
        String tag = StringDecoder._se_v1("").intern();
        if (isGroupAccessBlocked()) {
            String previous = groupErrorText;
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
            groupErrorText = groupAccessStateText();
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + groupErrorText);
            if (!TextUtils.equals(previous, groupErrorText) && root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        if (groupHistoryLoading || (groupHistoryLoaded && !forceRefresh)) {
            seedGroupMessagesFromDialogCache(StringDecoder._se_v1("").intern() + reason, true);
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + reason + forceLabel + forceRefresh);
            return;
        }
        long dialogId = currentGroupDialogId();
        if (dialogId == 0L) {
            groupErrorText = StringDecoder._se_v1("").intern();
            groupHistoryLoaded = true;
            logGroupChatDetail(tag, StringDecoder._se_v1("").intern() + reason);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        seedGroupMessagesFromDialogCache(StringDecoder._se_v1("").intern() + reason, fragmentView != null);
        groupHistoryLoading = true;
        groupErrorText = "";
        final int loadIndex = ++nativeGroupLoadIndex;
        logGroupChatDetail(StringDecoder._se_v1("").intern(), reasonPrefix + reason + forceLabel + forceRefresh
                + StringDecoder._se_v1("").intern() + dialogId
                + StringDecoder._se_v1("").intern() + loadIndex);
        MessagesController.getInstance(UserConfig.selectedAccount).loadMessages(
                dialogId,
                0,
                false,
                30,
                0,
                0,
                true,
                0,
                classGuid,
                0,
                0,
                0,
                0,
                0,
                loadIndex,
                false
        );
    }

    private long resolveGroupCardChatId(GroupCardPayload card) {
        if (card == null) {
            return 0L;
        }
        if (card.chatId > 0L) {
            return card.chatId;
        }
        long parsedGroupId = parseFlexibleLong(card.groupId);
        if (parsedGroupId > 0L) {
            return parsedGroupId;
        }
        String title = card.displayTitle();
        if (TextUtils.isEmpty(title)) {
            return 0L;
        }
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = messagesController.getAllDialogs();
        }
        if (dialogs == null || dialogs.isEmpty()) {
            return 0L;
        }
        String normalizedCard = normalizedCardTitle(title);
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long candidateChatId = -dialogId;
            TLRPC.Chat chat = candidateChatId > 0L ? messagesController.getChat(candidateChatId) : null;
            if (chat != null && TextUtils.equals(normalizedCardTitle(chat.title), normalizedCard)) {
                return candidateChatId;
            }
        }
        return 0L;
    }

    private boolean resolveHideMemberCountSetting(JSONObject preference, JSONObject snapshot) {
        boolean value = groupHideMemberCount;
        String hideKey = StringDecoder._se_v1("").intern();
        value = jsonBoolean(preference, hideKey, value);
        value = jsonBoolean(snapshot, hideKey, value);
        value = jsonBoolean(snapshot, StringDecoder._se_v1("").intern(), value);
        if (snapshot != null) {
            // An explicit show flag in the snapshot overrides the hide flags
            String showKey = StringDecoder._se_v1("").intern();
            if (snapshot.has(showKey)) {
                value = !jsonBoolean(snapshot, showKey, !value);
            }
        }
        return value;
    }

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


    private void sendCurrentDraft(Context context) {
        if (groupSendSubmitting) {
            return;
        }
        String text = currentDraftText();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canSendCurrentGroupMessage()) {
            Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean inputHadFocus = messageInput != null && messageInput.hasFocus();
        boolean shouldRestoreInputFocus = inputHadFocus && isGroupImeVisible();

        groupSendSubmitting = true;
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
        updateInlineSendButtonVisibility();

        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = text;
        req.no_webpage = true;
        req.clear_draft = true;
        req.random_id = nextRandomId();
        long randomId = req.random_id;
        int sendingReplyToGroupMessageId = replyToGroupMessageId;
        String sendingReplyToGroupSummary = replyToGroupSummary;
        if (sendingReplyToGroupMessageId > 0) {
            req.reply_to = SendMessagesHelper.getInstance(UserConfig.selectedAccount).createReplyInput(sendingReplyToGroupMessageId);
            if (!TextUtils.isEmpty(sendingReplyToGroupSummary) && req.reply_to instanceof TLRPC.TL_inputReplyToMessage) {
                // Attach the reply summary as a quote starting at offset 0.
                TLRPC.TL_inputReplyToMessage reply = (TLRPC.TL_inputReplyToMessage) req.reply_to;
                reply.quote_text = sendingReplyToGroupSummary;
                reply.flags |= 4;
                reply.quote_offset = 0;
                reply.flags |= 16;
            }
            req.flags |= 1;
        }

        int requestGeneration = ++groupSendRequestGeneration;
        scheduleGroupSendTimeout(context, requestGeneration);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Ignore responses to a request that has since been superseded.
            if (requestGeneration != groupSendRequestGeneration) {
                return;
            }
            cancelGroupSendTimeout();
            groupSendSubmitting = false;
            if (error != null) {
                replyToGroupMessageId = sendingReplyToGroupMessageId;
                replyToGroupSummary = sendingReplyToGroupSummary == null ? "" : sendingReplyToGroupSummary;
                if (messageInput != null) {
                    messageInput.setEnabled(canSendCurrentGroupMessage());
                }
                updateInlineSendButtonVisibility();
                restoreGroupInputFocusAfterRebuild(inputHadFocus, shouldRestoreInputFocus);
                Toast.makeText(
                        context,
                        error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())
                                : StringDecoder.decodeString("").intern(),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            draftText = "";
            clearGroupReplyTarget();
            applySuccessfulGroupTextSend(context, text, randomId, response, sendingReplyToGroupMessageId, sendingReplyToGroupSummary);
            closeInputPanel();
            if (messageInput != null) {
                messageInput.setText("");
                messageInput.setEnabled(canSendCurrentGroupMessage());
            }
            updateInlineSendButtonVisibility();
            groupHistoryLoaded = false;
            scheduleGroupHistoryRefresh(900L);
            if (root != null) {
                rebuild(root.getContext());
            }
            restoreGroupInputFocusAfterRebuild(inputHadFocus, shouldRestoreInputFocus);
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupBusinessResultMessage(Context context, String text, String successText) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        sendGroupPanelCardMessage(context, text, successText, StringDecoder.decodeString("").intern());
    }

    private void sendGroupCardMessage(Context context, GroupCardPayload payload) {
        if (!ensureGroupCardFeatureEnabled(context)) {
            return;
        }
        if (payload == null || payload.chatId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendGroupPanelCardMessage(context, payload.toMessageContent(), StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void sendGroupChatEmoji(Context context, ChatEmojiItem item) {
        if (item == null || groupChatEmojiSubmitting) {
            return;
        }
        groupChatEmojiSubmitting = true;
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        Utilities.globalQueue.postRunnable(() -> {
            File stickerFile = materializeGroupChatEmoji(item);
            boolean documentEmoji = StringDecoder.decodeString("").intern().equals(item.mimeType);
            File nativeStickerFile = documentEmoji ? null : materializeNativeGroupSticker(stickerFile);
            AndroidUtilities.runOnUIThread(() -> {
                groupChatEmojiSubmitting = false;
                Context targetContext = root != null ? root.getContext() : context;
                if (stickerFile == null || !stickerFile.exists() || stickerFile.length() <= 0) {
                    Toast.makeText(targetContext, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (documentEmoji) {
                    sendGroupChatEmojiDocument(targetContext, stickerFile, item.mimeType);
                } else if (nativeStickerFile != null) {
                    sendNativeGroupSticker(targetContext, nativeStickerFile);
                } else {
                    Toast.makeText(targetContext, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void sendGroupChatEmojiDocument(Context context, File file, String mime) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        closeInputPanel();
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                file.getAbsolutePath(),
                file.getAbsolutePath(),
                null,
                null,
                mime,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendGroupPanelCardMessage(Context context, String text, String successText, String failureText) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, failureText + "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupSendSubmitting) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            Toast.makeText(context, failureText + "", Toast.LENGTH_SHORT).show();
            return;
        }

        groupSendSubmitting = true;
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = text;
        req.no_webpage = true;
        req.random_id = nextRandomId();
        long randomId = req.random_id;
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            groupSendSubmitting = false;
            if (error != null) {
                Toast.makeText(
                        context,
                        failureText + StringDecoder.decodeString("").intern() + (error.text == null ? StringDecoder.decodeString("").intern() : GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern())),
                        Toast.LENGTH_SHORT
                ).show();
                updateInlineSendButtonVisibility();
                return;
            }

            applySuccessfulGroupTextSend(context, text, randomId, response, 0, "");
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            } else if (context != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
            Toast.makeText(context, successText, Toast.LENGTH_SHORT).show();
            groupHistoryLoaded = false;
            scheduleGroupHistoryRefresh(900L);
            updateInlineSendButtonVisibility();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupRecallNotice() {
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            return;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = StringDecoder.decodeString("").intern();
        req.no_webpage = true;
        req.random_id = nextRandomId();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> {
            if (error == null && response instanceof TLRPC.Updates) {
                MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
            }
            AndroidUtilities.runOnUIThread(() -> loadGroupHistory(true));
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendNativeGroupSticker(Context context, File file) {
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<SendMessagesHelper.SendingMediaInfo> photos = new ArrayList<>();
        SendMessagesHelper.SendingMediaInfo info = new SendMessagesHelper.SendingMediaInfo();
        info.path = file.getAbsolutePath();
        photos.add(info);
        closeInputPanel();
        SendMessagesHelper.prepareSendingMedia(getAccountInstance(), photos, dialogId, null, null, null, null, false, false, null, true, 0, 0, 0, false, null, null, 0, 0, false, 0, 0, null);
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendPickedFile(Uri uri) {
        Context context = root == null ? null : root.getContext();
        if (uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        closeInputPanel();
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                null,
                null,
                uri,
                null,
                null,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendPickedPhoto(String imagePath, Uri uri) {
        sendPickedPhoto(imagePath, uri, false);
    }

    private void sendPickedPhoto(String imagePath, Uri uri, boolean asFile) {
        Context context = root == null ? null : root.getContext();
        if (TextUtils.isEmpty(imagePath) && uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (!ensureGroupSendAllowedForPanel(context)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            if (context != null) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        closeInputPanel();
        if (asFile) {
            SendMessagesHelper.prepareSendingPhoto(
                    getAccountInstance(),
                    imagePath,
                    null,
                    uri,
                    dialogId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    null,
                    true,
                    0,
                    0,
                    0,
                    true,
                    null,
                    null,
                    0,
                    0,
                    0,
                    0,
                    null
            );
        } else {
            SendMessagesHelper.prepareSendingPhoto(
                    getAccountInstance(),
                    imagePath,
                    uri,
                    dialogId,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    null,
                    true,
                    0,
                    0,
                    null,
                    0
            );
        }
        groupHistoryLoaded = false;
        loadGroupHistory(true);
        scheduleGroupHistoryRefresh(900L);
        scheduleGroupHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private String senderRoleLabel(GroupMessageItem item, boolean outgoing) {
        String defaultLabel = StringDecoder.decodeString("").intern();
        if (outgoing) {
            return firstNonEmpty(currentUserGroupRoleLabel, defaultLabel);
        }
        long senderUserId = groupMessageSenderUserId(item, false);
        if (senderUserId > 0 && senderUserId == groupOwnerUserId) {
            return StringDecoder.decodeString("").intern();
        }
        String label = groupMemberRoleLabels.get(senderUserId);
        return TextUtils.isEmpty(label) ? defaultLabel : label;
    }

    private void setGroupMessageSenderAdmin(Context context, GroupMessageItem item, boolean admin) {
        if (!currentUserCanManageGroupMemberRoles() || !validGroupRoleTarget(item)) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (bizActionSubmitting) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long targetUserId = groupMessageSenderUserId(item, item.outgoing);
        bizActionSubmitting = true;
        JSONObject payload = new JSONObject();
        putGroupPayload(payload);
        try {
            payload.put(StringDecoder.decodeString("").intern(), targetUserId);
            payload.put(StringDecoder.decodeString("").intern(), admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, err, result) -> {
            bizActionSubmitting = false;
            Toast.makeText(context, ok ? (admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) : firstNonEmpty(err, admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            if (!ok) {
                return;
            }
            groupMemberRoleLabels.put(targetUserId, admin ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            dismissLongPressOverlay(context);
            loadGroupMemberNames();
            loadGroupProfile(true);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(context);
            }
        });
    }

    private void setGroupRedPacketOverlayStatus(TextView status, String text, String message) {
        boolean singleLine = TextUtils.isEmpty(message);
        status.setSingleLine(singleLine);
        status.setMaxLines(singleLine ? 1 : 2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) status.getLayoutParams();
        params.topMargin = s(singleLine ? 214 : 192);
        params.height = s(singleLine ? 46 : 76);
        status.setLayoutParams(params);
        status.setText(singleLine ? text : message + StringDecoder.decodeString("").intern() + text);
    }

    private void showContactCardPicker(Context context, ArrayList<ContactCardPayload> cards) {
        if (root == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, true, cards, null);
    }

    private void setSelectedGroupMessageSenderAdmin(Context context, boolean setAdmin) {
        GroupMessageItem item = currentSelectedGroupMessageItem();
        if (item == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            dismissLongPressOverlay(context);
            return;
        }
        setGroupMessageSenderAdmin(context, item, setAdmin);
    }

    private void showGroupCardOverlay(Context context, GroupCardPayload payload, long cardGroupId,
                                      String fallbackTitle, int fallbackMemberCount) {
        if (root == null || payload == null || cardGroupId <= 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideGroupCardOverlay();
        stopGroupAutoRefresh();
        groupCardOverlay = new FrameLayout(context);
        FrameLayout overlay = groupCardOverlay;
        overlay.setClickable(true);
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> hideGroupCardOverlay());
        overlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(Color.WHITE, 18, 0));
        card.setElevation(px(8));
        card.setClickable(true);
        overlay.addView(card, LayoutHelper.createFrame(s(304), s(286), Gravity.CENTER));

        View accent = new View(context);
        accent.setBackgroundColor(0xff13b7a7);
        card.addView(accent, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(8), Gravity.TOP));

        TextView close = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 28, 0xff7a7f89, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideGroupCardOverlay());
        card.addView(close, LayoutHelper.createFrame(s(52), s(52),
                Gravity.TOP | Gravity.RIGHT, 0, s(8), s(8), 0));

        card.addView(groupPickerAvatar(context, payload),
                LayoutHelper.createFrame(s(64), s(64), Gravity.TOP | Gravity.LEFT,
                        s(24), s(52), 0, 0));
        TextView label = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 14, 0xff118a80, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        card.addView(label, LayoutHelper.createFrame(s(160), s(30), Gravity.TOP | Gravity.LEFT,
                s(106), s(48), 0, 0));

        TextView title = redPacketOverlayText(context, firstNonEmpty(fallbackTitle, payload.displayTitle()), 20,
                Color.BLACK, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title, LayoutHelper.createFrame(s(168), s(40), Gravity.TOP | Gravity.LEFT,
                s(106), s(78), s(24), 0));

        TextView count = redPacketOverlayText(context, fallbackMemberCount > 0
                ? fallbackMemberCount + StringDecoder.decodeString("").intern()
                : StringDecoder.decodeString("").intern(), 13, 0xff666666, false);
        count.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        count.setSingleLine(true);
        count.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(count, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(34),
                Gravity.TOP, s(24), s(136), s(24), 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffe6e9ef);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP,
                s(24), s(182), s(24), 0));

        TextView cancel = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16, 0xff666666, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(roundRect(0xfff4f6f9, 20, 0));
        cancel.setOnClickListener(v -> hideGroupCardOverlay());
        card.addView(cancel, LayoutHelper.createFrame(s(110), s(44), Gravity.BOTTOM | Gravity.LEFT,
                s(28), 0, 0, s(26)));
        TextView confirm = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16,
                Color.WHITE, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(roundRect(0xff168dff, 20, 0));
        confirm.setOnClickListener(v -> {
            hideGroupCardOverlay();
            presentFragment(new GatGroupInfoActivity().setGroupCardEntryContext(
                    payload.groupContextId(cardGroupId),
                    cardGroupId,
                    firstNonEmpty(fallbackTitle, payload.displayTitle()),
                    fallbackMemberCount));
        });
        card.addView(confirm, LayoutHelper.createFrame(s(136), s(44), Gravity.BOTTOM | Gravity.RIGHT,
                0, 0, s(28), s(26)));
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private boolean shouldHideGroupMemberCount() {
        return groupHideMemberCount;
    }

    private boolean shouldRestoreGroupInputFocusAfterRebuild() {
        return messageInput != null && messageInput.hasFocus()
                && inputPanelMode == 0
                && !morePanel
                && longPressMode == 0;
    }

    private boolean shouldShowGroupSystemNotice(String notice) {
        if (StringDecoder.decodeString("").intern().equals(notice)
                || StringDecoder.decodeString("").intern().equals(notice)) {
            return groupMemberReduceNoticeEnabled;
        }
        return groupInviteNoticeEnabled;
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private boolean shouldDimLongPress() {
        return longPressMode == 1 || longPressMode == 2 ||
                longPressMode == 5 || longPressMode == 6 ||
                longPressMode == 7 || longPressMode == 8;
    }

    private boolean shouldUseRealGroupData() {
        return chatId > 0 && !memberGroupPsdMode
                && !adminGroupPsdMode && adminGroupRedPacketVariant == 0;
    }

    private boolean shouldUseNativeGroupMessageCell(GroupMessageItem item, MessageObject object) {
        return item != null && object != null
                && !item.isSystemNotice() && !item.isRecallNotice() && !item.isRedPacket()
                && !item.isTransfer() && !item.isContactCard() && !item.isGroupCard()
                && !item.isPlayableAudio() && !item.isLegacyVoicePlaceholder()
                && (item.isImage() || object.type == 0
                || object.type == 1
                || object.type == 8
                || object.type == 13
                || object.type == 15
                || object.type == 19);
    }

    private void showGroupCardPicker(Context context, ArrayList<GroupCardPayload> cards) {
        if (root == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, false, null, cards);
    }

    private void showGroupNoticeDetail(Context context) {
        String notice = currentGroupNoticeText();
        if (TextUtils.isEmpty(notice) || root == null) {
            return;
        }
        hideGroupNoticeDetail();
        groupNoticeDetailOverlay = new FrameLayout(context);
        root.addView(groupNoticeDetailOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setClickable(true);
        shade.setOnClickListener(v -> hideGroupNoticeDetail());
        groupNoticeDetailOverlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        // Body height grows with the notice text, kept between 76 and 300 dp.
        int bodyHeight = Math.max(76, Math.min(300, estimateNoticeLineCount(notice, 18, 12) * 24 + 28));
        int cardHeight = bodyHeight + 82;
        int rootHeight = root.getHeight() > 0
                ? Math.round(root.getHeight() / AndroidUtilities.density / Math.max(0.01f, scaleFactor)) : 667;
        int cardTop = Math.max(118, (rootHeight - cardHeight) / 2);

        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setBackground(roundRect(0xff4e9fef, 14, 0));
        card.setElevation(px(6));
        addView(groupNoticeDetailOverlay, card, 330, cardHeight, 23, cardTop);

        TextView title = text(context, StringDecoder.decodeString("").intern(), 22, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(50), Gravity.TOP | Gravity.LEFT,
                0, s(6), 0, 0));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackground(roundRect(Color.WHITE, 8, 0xffb6b6b6));
        scroll.setPadding(px(12), px(10), px(12), px(10));
        card.addView(scroll, LayoutHelper.createFrame(s(306), s(bodyHeight), Gravity.TOP | Gravity.LEFT,
                s(12), s(58), 0, 0));

        TextView body = text(context, notice, 16, Color.BLACK, false);
        body.setSingleLine(false);
        body.setEllipsize(null);
        body.setGravity(Gravity.TOP | Gravity.LEFT);
        body.setLineSpacing(px(5), 1f);
        scroll.addView(body, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void showGroupRedPacketDetailOverlay(Context context, GroupMessageItem item, RedPacketPayload payload) {
        if (root == null || payload == null) {
            return;
        }
        FrameLayout overlay = redPacketOverlay;
        // Reuse an overlay that is already shown, otherwise build a new one.
        boolean created = overlay == null || overlay.getParent() == null;
        if (created) {
            stopGroupAutoRefresh();
            overlay = new FrameLayout(context);
            redPacketOverlay = overlay;
        } else {
            overlay.removeAllViews();
        }
        overlay.setClickable(true);
        View shade = new View(context);
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(Color.WHITE, 20, 0));
        card.setElevation(px(8));
        overlay.addView(card, LayoutHelper.createFrame(s(312), s(458), Gravity.CENTER));

        RedPacketRuntimeState state = groupRedPacketRuntimeState(item, payload, true);
        boolean loading = state != null && state.loading && !state.detailLoaded;
        TextView amount = redPacketOverlayText(context,
                loading ? StringDecoder.decodeString("").intern() : groupRedPacketDetailAmount(item, payload, state),
                30, Color.BLACK, true);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(amount, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(82), Gravity.TOP,
                s(24), s(34), s(24), 0));

        TextView status = redPacketOverlayText(context, groupRedPacketDetailStatus(item, state, loading), 14,
                0xff666666, false);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(status, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(42), Gravity.TOP,
                s(24), s(110), s(24), 0));

        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailGreeting(payload, state), 174);
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailSender(item, payload, state), 228);
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(),
                groupRedPacketDetailTime(item, state), 282);
        String claimStatus = groupRedPacketClaimStatusText(state,
                StringDecoder.decodeString("").intern());
        addGroupRedPacketDetailLine(context, card, StringDecoder.decodeString("").intern(), claimStatus, 336);

        TextView sectionLabel = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 15,
                Color.BLACK, true);
        sectionLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        card.addView(sectionLabel, LayoutHelper.createFrame(s(120), s(32), Gravity.TOP | Gravity.LEFT,
                s(24), s(394), 0, 0));

        TextView closeButton = redPacketOverlayText(context, StringDecoder.decodeString("").intern(), 16,
                Color.WHITE, true);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackground(roundRect(0xffe84632, 20, 0));
        closeButton.setOnClickListener(v -> hideRedPacketOverlay());
        card.addView(closeButton, LayoutHelper.createFrame(s(128), s(42), Gravity.BOTTOM | Gravity.RIGHT,
                0, 0, s(24), s(20)));

        if (created) {
            root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        if (!TextUtils.isEmpty(payload.redPacketId) && (state == null || !state.detailLoaded)) {
            loadGroupRedPacketDetailForOverlay(context, item, payload);
        }
    }

    private void showGroupVoiceActions(Context context, GroupMessageItem item) {
        ArrayList<String> actions = new ArrayList<>();
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        actions.add(StringDecoder.decodeString("").intern());
        if (canRecallCurrentGroupMessage()) {
            actions.add(StringDecoder.decodeString("").intern());
        }
        if (item != null && !item.outgoing && GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            actions.add(StringDecoder.decodeString("").intern());
        }
        new AlertDialog.Builder(context).setTitle(StringDecoder.decodeString("").intern())
                .setItems(actions.toArray(new String[0]), (dialog, which) -> {
                    String action = actions.get(which);
                    if (StringDecoder.decodeString("").intern().equals(action)) {
                        playGroupVoiceWithRoute(context, item, false);
                    } else if (StringDecoder.decodeString("").intern().equals(action)) {
                        playGroupVoiceWithRoute(context, item, true);
                    } else if (StringDecoder.decodeString("").intern().equals(action)) {
                        transcribeGroupVoiceMessage(context, item);
                    } else {
                        String quoteAction = StringDecoder.decodeString("").intern();
                        if (quoteAction.equals(action)) {
                            quoteSelectedMessage(context, quoteAction);
                        } else if (StringDecoder.decodeString("").intern().equals(action)) {
                            showGroupVoiceRecallChoice(context);
                        } else if (StringDecoder.decodeString("").intern().equals(action)) {
                            submitReportSelectedGroupMessage(context);
                        }
                    }
                }).show();
    }

    private void showGroupVoiceRecallChoice(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder.decodeString("").intern())
                .setItems(new String[]{StringDecoder.decodeString("").intern(),
                        StringDecoder.decodeString("").intern()}, (dialog, which) -> {
                    boolean firstChoice = which == 0;
                    submitDeleteOrRevokeGroupMessage(context, StringDecoder.decodeString("").intern(), firstChoice);
                }).show();
    }

    private void showGroupVoiceRecordHint(Context context) {
        hideGroupVoiceRecordHint();
        if (root == null) {
            return;
        }
        groupVoiceRecordHint = text(context, "", 13, Color.WHITE, true);
        groupVoiceRecordHint.setGravity(Gravity.CENTER);
        groupVoiceRecordHint.setSingleLine(true);
        groupVoiceRecordHint.setBackground(roundRect(0xcc111111, 18, 0));
        root.addView(groupVoiceRecordHint, LayoutHelper.createFrame(s(230), s(42),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, s(139)));
        groupVoiceRecordHint.bringToFront();
        updateGroupVoiceRecordDisplay();
    }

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

    private void stopGroupVoiceRecordTimer() {
        if (groupVoiceRecordTimerRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupVoiceRecordTimerRunnable);
            groupVoiceRecordTimerRunnable = null;
        }
    }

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
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), body, (ok, bizMessage, root) -> {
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
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), body, (ok, bizMessage, root) -> {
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
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), body, (ok, bizMessage, root) -> {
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

    private void switchInputPanel(Context context, int panelMode, boolean hideKeyboard) {
        if (context == null) return;
        if (panelMode != 0 && hideKeyboard && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        if (panelMode == 0) {
            closeInputPanel();
        } else {
            openInputPanel(panelMode);
        }
        if (root == null || inputBarView == null || memberGroupPsdMode || adminGroupPsdMode || longPressMode != 0) {
            rebuild(context);
            return;
        }
        if (activeBottomPanel != null && activeBottomPanel.getParent() == root) {
            root.removeView(activeBottomPanel);
        }
        activeBottomPanel = null;
        if (panelMode == INPUT_PANEL_EMOJI) {
            buildEmojiPanel(context);
        } else if (panelMode == INPUT_PANEL_MORE) {
            buildMorePanel(context);
        }
        updateInputPanelLayoutAfterSwitch();
        bringInputStackToFront();
        updateGroupVoiceInputModeViews();
        updateInlineSendButtonVisibility();
    }

    private void switchGroupEmojiCategory(Context context, int category) {
        if (groupEmojiCategory == category || inputPanelMode != INPUT_PANEL_EMOJI) return;
        groupEmojiCategory = category;
        switchInputPanel(context, INPUT_PANEL_EMOJI, false);
    }

    private void syncGroupDialogPreviewFromVisibleMessages() {
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) return;
        TLRPC.Message lastVisible = null;
        for (int i = groupMessages.size() - 1; i >= 0; i--) {
            GroupMessageItem item = groupMessages.get(i);
            if (item != null && item.sourceMessage != null && !isRemovedGroupMessageId(item.messageId)) {
                lastVisible = item.sourceMessage;
                break;
            }
        }
        if (lastVisible == null) return;
        lastVisible.dialog_id = dialogId;
        updateGroupDialogPreview(lastVisible);
    }

    private void syncGroupRecallVisibility(boolean visible) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), visible ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
            payload.put(StringDecoder.decodeString("").intern(), visible);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + errorMessage);
        });
    }

    private void syncModerateGroupMessage(Context context, String operation) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
            payload.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern().equals(operation) ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) {
                String msg = TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : errorMessage;
                Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + msg);
                Toast.makeText(context, TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage,
                        StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void syncPinGroupMessage(Context context) {
        JSONObject payload = new JSONObject();
        try {
            putMessageActionPayload(payload);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decodeString("").intern(), payload, (ok, errorMessage, data) -> {
            if (!ok) {
                String msg = TextUtils.isEmpty(errorMessage) ? StringDecoder.decodeString("").intern() : errorMessage;
                Log.w(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + msg);
                Toast.makeText(context, TextUtils.isEmpty(errorMessage)
                        ? StringDecoder.decodeString("").intern()
                        : GatUserMessage.forDisplay(errorMessage,
                        StringDecoder.decodeString("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeDp * GatChatAppearanceSettings.getFontScale(currentAccount)));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return textView;
    }

    private void toggleGroupMultiSelectedMessage(Context context, GroupMessageItem item) {
        if (item != null && item.isVoiceMessage()) return;
        int messageId = messageIntId(item);
        if (messageId <= 0) return;
        if (groupMultiSelectedMessageIds.contains(messageId)) {
            if (groupMultiSelectedMessageIds.size() <= 1) {
                Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            groupMultiSelectedMessageIds.remove(Integer.valueOf(messageId));
        } else {
            groupMultiSelectedMessageIds.add(messageId);
        }
        if (!refreshGroupMultiSelectViews() && root != null) {
            rebuild(context);
        }
    }

    private void transcribeGroupVoiceMessage(Context context, GroupMessageItem item) {
        if (item == null || !item.isPlayableAudio() || item.sourceMessage == null) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(item.sourceMessage.voiceTranscription) && item.sourceMessage.voiceTranscriptionFinal) {
            item.sourceMessage.voiceTranscriptionOpen = true;
            MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscriptionOpen(currentGroupDialogId(), item.sourceMessage.id, item.sourceMessage);
            rebuild(context);
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentGroup();
        if (peer == null || item.sourceMessage.id == 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.sourceMessage.id < 0) {
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.TL_messages_transcribeAudio request = new TLRPC.TL_messages_transcribeAudio();
        request.peer = peer;
        request.msg_id = item.sourceMessage.id;
        Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
        int flags = UserConfig.getInstance(UserConfig.selectedAccount).isPremium() ? 0 : 1024;
        // Shared between the timeout and the response so only the first one is handled.
        final boolean[] finished = new boolean[]{false};
        final Runnable timeout = () -> {
            if (finished[0]) return;
            finished[0] = true;
            Toast.makeText(context, StringDecoder.decodeString("").intern(), Toast.LENGTH_LONG).show();
        };
        AndroidUtilities.runOnUIThread(timeout, 15000);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (finished[0]) return;
            finished[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (response instanceof TLRPC.TL_messages_transcribedAudio) {
                TLRPC.TL_messages_transcribedAudio result = (TLRPC.TL_messages_transcribedAudio) response;
                item.sourceMessage.voiceTranscription = result.text == null ? "" : result.text;
                item.sourceMessage.voiceTranscriptionId = result.transcription_id;
                item.sourceMessage.voiceTranscriptionOpen = true;
                item.sourceMessage.voiceTranscriptionFinal = !result.pending;
                MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscription(currentGroupDialogId(), item.sourceMessage.id, item.sourceMessage.voiceTranscription, item.sourceMessage);
                NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.voiceTranscriptionUpdate, item.playbackMessage());
                rebuild(context);
                if (result.pending) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(result.text)) {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, groupVoiceTranscriptionErrorText(error), Toast.LENGTH_LONG).show();
            }
        }), flags);
    }

    private static String trimJsonString(String value) {
        return value == null ? "" : value.trim();
    }

    private void unregisterNativeGroupObservers() {
        if (!nativeGroupObserversRegistered) return;
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().removeObserver(this, NotificationCenter.voiceTranscriptionUpdate);
        nativeGroupObserversRegistered = false;
        logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
    }

    private void updateGroupDialogPreview(TLRPC.Message message) {
        if (message == null) return;
        long dialogId = currentGroupDialogId();
        if (dialogId == 0) return;
        if (message.dialog_id == 0) message.dialog_id = dialogId;
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        if (isSameGroupDialogPreview(controller, dialogId, message)) {
            logGroupChatDetail(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern() + message.id);
            return;
        }
        ArrayList<MessageObject> dialogMessages = new ArrayList<>();
        MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, message, false, true);
        dialogMessages.add(messageObject);
        controller.dialogMessage.put(dialogId, dialogMessages);
        controller.dialogMessagesByIds.put(messageObject.getId(), messageObject);
        if (message.random_id != 0) controller.dialogMessagesByRandomIds.put(message.random_id, messageObject);
        controller.updateInterfaceWithMessages(dialogId, dialogMessages, 0);
        rememberCurrentGroupForChatList();
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private boolean updateGroupMemberCountFromChats(List<TLRPC.Chat> chats) {
        int count = 0;
        if (chatId > 0 && chats != null) {
            for (TLRPC.Chat chat : chats) {
                if (chat != null && chat.id == chatId && chat.participants_count > 0) {
                    count = chat.participants_count;
                    break;
                }
            }
        }
        if (count <= 0) count = currentGroupMemberCount();
        if (count > 0 && count != groupMemberCount) {
            groupMemberCount = count;
            return true;
        }
        return false;
    }

    private void updateGroupVoiceInputModeViews() {
        boolean voiceMode = inputPanelMode == INPUT_PANEL_VOICE;
        if (messageInput != null) {
            messageInput.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
        }
        if (groupVoiceInputButton != null) {
            groupVoiceInputButton.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
            groupVoiceInputButton.setText(groupVoiceRecording ? formatGroupVoiceRecordElapsed() + StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern());
        }
    }

    private void updateGroupVoiceRecordDisplay() {
        String elapsed = formatGroupVoiceRecordElapsed();
        String text;
        if (groupVoiceCancelRequested) {
            text = elapsed + He4c3443d._se_v1("").intern();
        } else {
            text = elapsed + He4c3443d._se_v1("").intern();
        }
        if (groupVoiceRecordHint != null) {
            groupVoiceRecordHint.setText(text);
        }
        if (groupVoiceInputButton != null) {
            groupVoiceInputButton.setText(groupVoiceRecording ? text : He4c3443d._se_v1("").intern());
        }
    }

    private void updateInlineSendButtonVisibility() {
        if (inlineSendButton == null) {
            return;
        }
        boolean visible = inputPanelMode != 3
                && !TextUtils.isEmpty(currentDraftText())
                && canSendCurrentGroupMessage();
        inlineSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        inlineSendButton.setEnabled(visible);
        if (plusButtonView != null) {
            plusButtonView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updateInputPanelLayoutAfterSwitch() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(messageAreaBottomInsetDp());
            content.setLayoutParams(params);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(inputBarBottomOffsetDp());
            inputBarView.setLayoutParams(params);
        }
    }

    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (widthDp <= 0.0f ? 375.0f : widthDp) / 375.0f;
    }

    private boolean upsertGroupMessageItem(GroupMessageItem item) {
        if (item == null) {
            return false;
        }
        boolean changed = false;
        int index = indexOfEquivalentGroupMessage(item);
        if (index >= 0) {
            GroupMessageItem old = groupMessages.get(index);
            changed = !TextUtils.equals(
                    groupHistorySignature(Collections.singletonList(old)),
                    groupHistorySignature(Collections.singletonList(item)));
            groupMessages.set(index, item);
            removeGroupMessageId(locallyConfirmedGroupMessages, old.messageId);
            String redPacketId = groupRedPacketId(item);
            if (!TextUtils.isEmpty(redPacketId)) {
                changed |= removeDuplicateGroupRedPackets(groupMessages, redPacketId, index);
                changed |= removeDuplicateGroupRedPackets(locallyConfirmedGroupMessages, redPacketId, -1);
            }
        } else {
            groupMessages.add(item);
            changed = true;
        }
        return changed;
    }

    private boolean usesLightLongPressBackground() {
        return longPressMode == 3 || longPressMode == 4;
    }

    private boolean validGroupMentionTarget(GroupMessageItem item) {
        boolean outgoing = item != null && item.outgoing;
        long targetId = groupMessageSenderUserId(item, outgoing);
        long selfId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return targetId > 0 && targetId != selfId;
    }

    private boolean validGroupRoleTarget(GroupMessageItem item) {
        return validGroupMentionTarget(item)
                && !He4c3443d._se_v1("").intern().equals(groupMessageSenderRole(item));
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        SizeNotifierFrameLayout sizeProbe = new SizeNotifierFrameLayout(context);
        sizeProbe.setOccupyStatusBar(false);
        sizeProbe.setDelegate((keyboardHeight, isWidthGreater) -> {
            if (groupMessageScrollView != null) {
                groupMessageScrollView.preserveBottomOnViewportChange();
            }
        });
        root = sizeProbe;
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> {
            if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
                longPressMode = 0;
                memberPopup = false;
            }
            rebuild(context);
        });
        root.setBackgroundColor(Color.WHITE);
        applyCachedGroupMemberVisibility();
        if (qaNativeMessageLayoutPreview) {
            seedNativeMessageLayoutForQa();
            rebuild(context);
            fragmentView = root;
            return fragmentView;
        }
        loadGroupProfile(false);
        loadMessageActionPermissions(false);
        nativeGroupUiActive = true;
        registerNativeGroupObservers();
        seedGroupMessagesFromDialogCache(He4c3443d._se_v1("").intern(), false);
        requestNativeGroupMessages(false, He4c3443d._se_v1("").intern());
        rebuild(context);
        restoreCurrentChatListEntry();
        markCurrentGroupRead(false);
        startGroupAutoRefresh();
        if (memberPopup) {
            loadPopupMemberProfile(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != UserConfig.selectedAccount
                || !shouldUseRealGroupData()
                || !nativeGroupUiActive
                || root == null) {
            return;
        }
        if (id == NotificationCenter.voiceTranscriptionUpdate) {
            rebuild(root.getContext());
            return;
        }
        if (id == NotificationCenter.messagesRead) {
            LongSparseIntArray read = null;
            if (args != null && args.length > 1 && args[1] instanceof LongSparseIntArray) {
                read = (LongSparseIntArray) args[1];
            }
            boolean changed = markOutgoingGroupMessagesRead(read);
            if (changed && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
            return;
        }
        if (id == NotificationCenter.messagesDidLoad) {
            String tag = He4c3443d._se_v1("").intern();
            if (args == null || args.length < 15 || !(args[10] instanceof Integer)) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern());
                return;
            }
            // Results requested by another screen are ignored silently.
            if ((Integer) args[10] != classGuid) {
                return;
            }
            long dialogId = 0L;
            if (args[0] instanceof Long) {
                dialogId = (Long) args[0];
            }
            long currentDialogId = currentGroupDialogId();
            if (dialogId != currentDialogId) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern() + dialogId);
                return;
            }
            int loadIndex = args[1] instanceof Integer ? (Integer) args[1] : 0;
            boolean fromCache = args[3] instanceof Boolean && (Boolean) args[3];
            int count = args[8] instanceof Integer ? (Integer) args[8] : 0;
            boolean isChannel = args[9] instanceof Boolean && (Boolean) args[9];
            int mode = args[11] instanceof Integer ? (Integer) args[11] : 0;
            int loadType = args[14] instanceof Integer ? (Integer) args[14] : 0;
            ArrayList<MessageObject> list = args[2] instanceof ArrayList
                    ? (ArrayList<MessageObject>) args[2] : null;
            StringBuilder detail = new StringBuilder(He4c3443d._se_v1("").intern())
                    .append(loadIndex)
                    .append(He4c3443d._se_v1("").intern())
                    .append(list != null ? list.size() : 0)
                    .append(He4c3443d._se_v1("").intern())
                    .append(fromCache)
                    .append(He4c3443d._se_v1("").intern())
                    .append(count)
                    .append(He4c3443d._se_v1("").intern())
                    .append(mode)
                    .append(He4c3443d._se_v1("").intern())
                    .append(isChannel)
                    .append(He4c3443d._se_v1("").intern())
                    .append(loadType);
            logGroupChatDetail(tag, detail.toString());
            applyNativeGroupLoadedMessages(list, fromCache, mode);
            return;
        }
        if (id == NotificationCenter.didReceiveNewMessages) {
            String tag = He4c3443d._se_v1("").intern();
            if (args == null || args.length < 4) {
                logGroupChatDetail(tag, He4c3443d._se_v1("").intern());
                return;
            }
            long dialogId = args[0] instanceof Long ? (Long) args[0] : 0L;
            if (dialogId != currentGroupDialogId()) {
                return;
            }
            boolean scheduled = args[2] instanceof Boolean && (Boolean) args[2];
            int mode = args[3] instanceof Integer ? (Integer) args[3] : 0;
            ArrayList<MessageObject> list = args[1] instanceof ArrayList
                    ? (ArrayList<MessageObject>) args[1] : null;
            String signature = nativeMessageObjectsSignature(list);
            if (!TextUtils.isEmpty(signature)
                    && TextUtils.equals(signature, lastNativeGroupNewMessagesSignature)) {
                logGroupChatDetail(tag, new StringBuilder(He4c3443d._se_v1("").intern())
                        .append(list != null ? list.size() : 0)
                        .append(He4c3443d._se_v1("").intern())
                        .append(scheduled)
                        .append(He4c3443d._se_v1("").intern())
                        .append(mode)
                        .append(He4c3443d._se_v1("").intern())
                        .append(signature)
                        .toString());
                return;
            }
            if (!TextUtils.isEmpty(signature)) {
                lastNativeGroupNewMessagesSignature = signature;
            }
            logGroupChatDetail(tag, new StringBuilder(He4c3443d._se_v1("").intern())
                    .append(list != null ? list.size() : 0)
                    .append(He4c3443d._se_v1("").intern())
                    .append(scheduled)
                    .append(He4c3443d._se_v1("").intern())
                    .append(mode)
                    .toString());
            if (scheduled || mode != 0) {
                return;
            }
            applyNativeGroupNewMessages(list);
            return;
        }
        if (id == NotificationCenter.loadingMessagesFailed && args != null && args.length >= 1
                && args[0] instanceof Integer && (Integer) args[0] == classGuid) {
            groupHistoryLoading = false;
            groupHistoryLoaded = true;
            groupErrorText = He4c3443d._se_v1("").intern();
            logGroupChatDetail(He4c3443d._se_v1("").intern(), He4c3443d._se_v1("").intern() + args.length);
            if (root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        }
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    // Handles the server reply for one forward target; the summary toast is shown once all targets have answered.
    void onForwardSelectedGroupMessageResponse(int[] successCount, CharSequence comment,
            MessagesStorage.TopicKey key, boolean notify, int scheduleDate, int scheduleRepeatPeriod,
            String[] firstError, int[] pendingCount, Context context, DialogsActivity dialogsActivity,
            ArrayList<MessagesStorage.TopicKey> topicKeys, int totalCount, TLObject response, TLRPC.TL_error error) {
        boolean success = error == null && response instanceof TLRPC.Updates;
        if (success) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (success) {
                successCount[0]++;
                if (!TextUtils.isEmpty(comment)) {
                    SendMessagesHelper.getInstance(UserConfig.selectedAccount)
                            .sendMessage(SendMessagesHelper.SendMessageParams.of(comment.toString(), key.dialogId,
                                    null, null, null, true, null, null, null, notify, scheduleDate,
                                    scheduleRepeatPeriod, null, false));
                }
            } else if (firstError[0] == null) {
                firstError[0] = error != null && !TextUtils.isEmpty(error.text)
                        ? GatUserMessage.forDisplay(error.text, He4c3443d._se_v1("").intern())
                        : He4c3443d._se_v1("").intern();
            }
            if (--pendingCount[0] != 0) {
                return;
            }
            forwardSubmitting = false;
            if (successCount[0] == 0) {
                String message = firstError[0];
                Toast.makeText(context, message == null ? He4c3443d._se_v1("").intern() : message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            if (dialogsActivity != null) {
                dialogsActivity.finishFragment();
                dismissLongPressOverlay(context);
            } else {
                for (MessagesStorage.TopicKey topicKey : topicKeys) {
                    if (topicKey.dialogId == currentGroupDialogId()) {
                        groupHistoryLoaded = false;
                        loadGroupHistory(true);
                        break;
                    }
                }
            }
            String summary;
            if (totalCount == 1) {
                summary = He4c3443d._se_v1("").intern();
            } else {
                String suffix = He4c3443d._se_v1("").intern();
                summary = successCount[0] == totalCount
                        ? new StringBuilder(He4c3443d._se_v1("").intern()).append(totalCount)
                                .append(suffix).toString()
                        : new StringBuilder(He4c3443d._se_v1("").intern()).append(successCount[0])
                                .append(He4c3443d._se_v1("").intern()).append(totalCount).append(suffix).toString();
            }
            Toast.makeText(context, summary, Toast.LENGTH_SHORT).show();
        });
    }

    // Called when the forward target picker returns the chosen dialogs.
    boolean onForwardTargetPicked(Context context, MessageObject messageObject, DialogsActivity dialogsFragment, ArrayList<MessagesStorage.TopicKey> topicKeys, CharSequence comment, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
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
    void updateImagePreviewPage(ArrayList<TLRPC.Message> photos, int[] index, BackupImageView imageView, int maxSize, TextView pageView, TextView previousButton, TextView nextButton, TextView downloadButton) {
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
        // the answer to a history load still under way goes unheard now, so the room asks again after it resumes
        groupHistoryLoading = false;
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

    public GatGroupChatActivity setInitialStateForQa(String state) {
        memberGroupPsdMode = false;
        adminGroupPsdMode = false;
        adminGroupSimplePopup = false;
        adminGroupRedPacketVariant = 0;
        morePanel = false;
        inputPanelMode = 0;
        if (StringDecoder._se_v1("").intern().equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
            memberGroupPsdMode = true;
            morePanel = true;
            inputPanelMode = 1;
            memberPopup = false;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            memberGroupPsdMode = true;
            morePanel = false;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = true;
            inputPanelMode = 1;
            memberPopup = false;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = false;
            adminGroupSimplePopup = false;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            adminGroupPsdMode = true;
            morePanel = false;
            adminGroupSimplePopup = true;
            memberPopup = true;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 1;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 2;
            longPressMode = 0;
        } else if (StringDecoder._se_v1("").intern().equals(state)) {
            morePanel = true;
            inputPanelMode = 1;
            adminGroupRedPacketVariant = 3;
            longPressMode = 0;
        }
        return this;
    }

    public GatGroupChatActivity setNativeMessageLayoutForQa() {
        qaNativeMessageLayoutPreview = true;
        groupId = StringDecoder._se_v1("").intern();
        chatId = 1001;
        groupTitle = StringDecoder._se_v1("").intern();
        groupProfileLoaded = true;
        groupHistoryLoaded = true;
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static class GroupMessageItem {
        final String messageId;
        final String messageType;
        final String content;
        String senderName;
        final String replySummary;
        final String timeText;
        final String durationText;
        final boolean outgoing;
        final int date;
        final int localOrder;
        final TLRPC.Message sourceMessage;
        private RedPacketPayload redPacketPayload;
        private TransferPayload transferPayload;
        private ContactCardPayload contactCardPayload;
        private GroupCardPayload groupCardPayload;
        private MessageObject nativeMessageObject;
        private GroupTextBubbleMetrics cachedTextBubbleMetrics;
        private float cachedTextBubbleFontScale;
        private float cachedTextBubbleScaleFactor;
        private boolean qaUseCustomPhoto;

        GroupMessageItem(String messageId, String messageType, String content, String senderName, String replySummary, String timeText, String durationText, boolean outgoing, int date, int localOrder, TLRPC.Message sourceMessage) {
            this.messageId = messageId;
            this.messageType = messageType;
            this.content = content;
            this.senderName = senderName;
            this.replySummary = replySummary;
            this.timeText = timeText;
            this.durationText = durationText;
            this.outgoing = outgoing;
            this.date = date;
            this.localOrder = localOrder;
            this.sourceMessage = sourceMessage;
        }

        private static String formatAudioDuration(double durationSeconds) {
            int totalSeconds = Math.max(1, (int) Math.round(durationSeconds));
            return String.format(
                    Locale.getDefault(),
                    StringDecoder._se_v1("").intern(),
                    totalSeconds / 60,
                    totalSeconds % 60
            );
        }

        static GroupMessageItem from(TLRPC.Message message) {
            if (message == null || message instanceof TLRPC.TL_messageEmpty || message.id == 0) {
                return null;
            }
            String textContent = message.message == null ? "" : message.message.trim();
            MediaLabel mediaLabel = mediaLabel(message.media);
            String itemType;
            if (TextUtils.isEmpty(textContent)) {
                textContent = mediaLabel.text;
                itemType = mediaLabel.type;
            } else {
                itemType = StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        || StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        || StringDecoder._se_v1("").intern().equals(mediaLabel.type)
                        ? mediaLabel.type
                        : StringDecoder._se_v1("").intern();
            }
            if (TextUtils.isEmpty(textContent)) {
                return null;
            }
            String timeText = message.date > 0
                    ? new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.getDefault()).format(new Date(message.date * 1000L))
                    : "";
            String senderName = message.out
                    ? currentUserPersonalDisplayNameForGroupMessage()
                    : StringDecoder._se_v1("").intern();
            return new GroupMessageItem(
                    String.valueOf(message.id),
                    itemType,
                    textContent,
                    senderName,
                    replySummary(message.reply_to),
                    timeText,
                    mediaLabel.durationText,
                    message.out,
                    message.date,
                    message.id,
                    message
            );
        }

        private static MediaLabel mediaLabel(TLRPC.MessageMedia media) {
            if (media == null || media instanceof TLRPC.TL_messageMediaEmpty) {
                return new MediaLabel("", StringDecoder._se_v1("").intern());
            }
            if (media instanceof TLRPC.TL_messageMediaDocument) {
                TLRPC.TL_messageMediaDocument documentMedia = (TLRPC.TL_messageMediaDocument) media;
                if (documentMedia.document != null) {
                    for (TLRPC.DocumentAttribute attribute : documentMedia.document.attributes) {
                        if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                            TLRPC.TL_documentAttributeAudio audioAttribute = (TLRPC.TL_documentAttributeAudio) attribute;
                            String durationText = formatAudioDuration(audioAttribute.duration);
                            return audioAttribute.voice
                                    ? new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), durationText)
                                    : new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), durationText);
                        }
                    }
                    if (isImageDocument(documentMedia.document)) {
                        return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    }
                    String fileName = FileLoader.getDocumentFileName(documentMedia.document);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = StringDecoder._se_v1("").intern();
                    }
                    String retainedSizeLabel = documentMedia.document.size > 0
                            ? AndroidUtilities.formatFileSize(documentMedia.document.size)
                            : StringDecoder._se_v1("").intern();
                    return new MediaLabel(fileName, StringDecoder._se_v1("").intern(), retainedSizeLabel);
                }
            }
            String mediaName = media.getClass().getSimpleName().toLowerCase(Locale.US);
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern()) || mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (mediaName.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        }

        private static String replySummary(TLRPC.MessageReplyHeader replyHeader) {
            if (replyHeader == null || replyHeader.reply_to_msg_id <= 0) {
                return "";
            }
            String quoteText = replyHeader.quote_text == null ? "" : replyHeader.quote_text.trim();
            if (!TextUtils.isEmpty(quoteText)) {
                String flattened = quoteText.replace('\n', ' ');
                if (flattened.length() > 24) {
                    return flattened.substring(0, 24) + StringDecoder._se_v1("").intern();
                }
                return flattened;
            }
            return StringDecoder._se_v1("").intern() + replyHeader.reply_to_msg_id;
        }

        ContactCardPayload contactCardPayload() {
            if (contactCardPayload == null) {
                contactCardPayload = ContactCardPayload.parse(content);
            }
            return contactCardPayload;
        }

        GroupCardPayload groupCardPayload() {
            if (groupCardPayload == null) {
                groupCardPayload = GroupCardPayload.parse(content);
            }
            return groupCardPayload;
        }

        boolean hasImageMedia() {
            return isImage() && GatGroupChatActivity.hasImageMedia(sourceMessage);
        }

        boolean hasReplySummary() {
            return !TextUtils.isEmpty(replySummary);
        }

        boolean hasVisibleTranscription() {
            return sourceMessage != null && sourceMessage.voiceTranscriptionOpen && !TextUtils.isEmpty(transcriptionText());
        }

        boolean isCardMessage() {
            return isRedPacket() || isTransfer() || isContactCard() || isGroupCard() || isFile();
        }

        boolean isContactCard() {
            return contactCardPayload() != null;
        }

        boolean isFile() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isGroupCard() {
            return groupCardPayload() != null;
        }

        boolean isImage() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isLegacyVoicePlaceholder() {
            return StringDecoder._se_v1("").intern().equals(messageType)
                    && !TextUtils.isEmpty(content)
                    && content.startsWith(StringDecoder._se_v1("").intern());
        }

        boolean isPlayableAudio() {
            return (StringDecoder._se_v1("").intern().equals(messageType)
                    || StringDecoder._se_v1("").intern().equals(messageType))
                    && sourceMessage != null;
        }

        boolean isRecallNotice() {
            return !TextUtils.isEmpty(content) && content.startsWith(StringDecoder._se_v1("").intern());
        }

        boolean isRedPacket() {
            return redPacketPayload() != null;
        }

        boolean isSystemNotice() {
            return StringDecoder._se_v1("").intern().equals(messageType);
        }

        boolean isTransfer() {
            return transferPayload() != null;
        }

        boolean isVoiceMessage() {
            return sourceMessage != null ? MessageObject.isVoiceMessage(sourceMessage) : StringDecoder._se_v1("").intern().equals(messageType);
        }

        MessageObject playbackMessage() {
            if (!isPlayableAudio()) {
                return null;
            }
            return new MessageObject(UserConfig.selectedAccount, sourceMessage, false, true);
        }

        String recallNoticeText() {
            return isRecallNotice() ? content.substring(6).trim() : content;
        }

        RedPacketPayload redPacketPayload() {
            if (redPacketPayload == null) {
                redPacketPayload = RedPacketPayload.parse(content);
            }
            return redPacketPayload;
        }

        String transcriptionText() {
            return sourceMessage != null && sourceMessage.voiceTranscription != null
                    ? sourceMessage.voiceTranscription.trim()
                    : "";
        }

        TransferPayload transferPayload() {
            if (transferPayload == null) {
                transferPayload = TransferPayload.parse(content);
            }
            return transferPayload;
        }
    }

    private static class MediaLabel {
        final String text;
        final String type;
        final String durationText;

        MediaLabel(String text, String type) {
            this(text, type, "");
        }

        MediaLabel(String text, String type, String durationText) {
            this.text = text;
            this.type = type;
            this.durationText = durationText;
        }
    }

    private static class RedPacketPayload {
        final String redPacketId;
        final String greeting;
        final String amountDisplay;

        private RedPacketPayload(String redPacketId, String greeting, String amountDisplay) {
            this.redPacketId = redPacketId == null ? "" : redPacketId.trim();
            this.greeting = TextUtils.isEmpty(greeting) ? StringDecoder.decodeString("").intern() : greeting.trim();
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decodeString("").intern() : amountDisplay.replace(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()).trim();
        }

        static RedPacketPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            text = text.substring(4).trim();
            String redPacketId = "";
            String marker = StringDecoder.decodeString("").intern();
            int idIndex = text.indexOf(marker);
            if (idIndex >= 0) {
                redPacketId = text.substring(idIndex + 3).trim();
                text = text.substring(0, idIndex).trim();
            }
            String greeting = text;
            String amount = "";
            int commaIndex = Math.max(text.lastIndexOf(StringDecoder.decodeString("").intern()), text.lastIndexOf(StringDecoder.decodeString("").intern()));
            if (commaIndex >= 0) {
                greeting = text.substring(0, commaIndex).trim();
                String amountPart = text.substring(commaIndex).trim();
                int amountEnd = amountPart.indexOf(' ');
                amount = amountEnd > 0 ? amountPart.substring(0, amountEnd).trim() : amountPart;
            }
            return new RedPacketPayload(redPacketId, greeting, amount);
        }

        String displayStatusLine(boolean finished) {
            String status = finished ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            if (TextUtils.isEmpty(amountDisplay)) {
                return status;
            }
            return amountDisplay + StringDecoder.decodeString("").intern() + status;
        }
    }

    private static class RedPacketRuntimeState {
        boolean opened;
        boolean finished;
        String status = "";
        String message = "";
        String redPacketId = "";
        String amountDisplay = "";
        String greeting = "";
        String senderName = "";
        long senderUserId;
        boolean exclusive;
        long targetUserId;
        String targetName = "";
        String time = "";
        String receiverName = "";
        String receiverTime = "";
        String receiverAmountDisplay = "";
        int count = 1;
        int openedCount;
        String claimAmountDisplay = "";
        long lastCardDetailRequestMs;
        boolean detailLoaded;
        boolean loading;

        void apply(JSONObject object) {
            if (object == null) {
                detailLoaded = true;
                return;
            }
            detailLoaded = true;
            opened = object.optBoolean(StringDecoder.decodeString("").intern(), opened);
            String finishedKey = StringDecoder.decodeString("").intern();
            finished = object.optBoolean(finishedKey, finished);
            redPacketId = object.optString(StringDecoder.decodeString("").intern(), redPacketId);
            status = object.optString(StringDecoder.decodeString("").intern(), status);
            if (finishedKey.equalsIgnoreCase(status) || StringDecoder.decodeString("").intern().equalsIgnoreCase(status)) {
                finished = true;
            }
            String amountKey = StringDecoder.decodeString("").intern();
            String amount = object.optString(amountKey, "");
            String replacement = StringDecoder.decodeString("").intern();
            String replaceTarget = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(amount)) {
                amountDisplay = amount.replace(replaceTarget, replacement);
            }
            String claimAmount = object.optString(StringDecoder.decodeString("").intern(), "");
            if (TextUtils.isEmpty(claimAmount)) {
                claimAmount = object.optString(amountKey, "");
            }
            if (!TextUtils.isEmpty(claimAmount)) {
                claimAmountDisplay = claimAmount.replace(replaceTarget, replacement);
            }
            String nextGreeting = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextGreeting)) {
                greeting = nextGreeting;
            }
            String nextSenderName = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextSenderName)) {
                senderName = nextSenderName;
            }
            senderUserId = object.optLong(StringDecoder.decodeString("").intern(), senderUserId);
            targetUserId = object.optLong(StringDecoder.decodeString("").intern(), targetUserId);
            String nextTargetName = object.optString(StringDecoder.decodeString("").intern(), "");
            if (!TextUtils.isEmpty(nextTargetName)) {
                targetName = nextTargetName;
            }
            exclusive = object.optBoolean(StringDecoder.decodeString("").intern(), exclusive) || targetUserId > 0L;
            String timeKey = StringDecoder.decodeString("").intern();
            String nextTime = object.optString(timeKey, "");
            if (!TextUtils.isEmpty(nextTime)) {
                time = nextTime;
            }
            count = Math.max(1, object.optInt(StringDecoder.decodeString("").intern(), count));
            openedCount = Math.max(0, object.optInt(StringDecoder.decodeString("").intern(), openedCount));
            JSONArray receivers = object.optJSONArray(StringDecoder.decodeString("").intern());
            if (receivers != null && receivers.length() > 0) {
                JSONObject receiver = receivers.optJSONObject(0);
                if (receiver != null) {
                    receiverName = receiver.optString(StringDecoder.decodeString("").intern(), receiverName);
                    receiverTime = receiver.optString(timeKey, receiverTime);
                    String receiverAmount = receiver.optString(amountKey, receiverAmountDisplay);
                    if (!TextUtils.isEmpty(receiverAmount)) {
                        receiverAmountDisplay = receiverAmount.replace(replaceTarget, replacement);
                    }
                }
            }
        }

        boolean isExpired() {
            return StringDecoder.decodeString("").intern().equalsIgnoreCase(status);
        }
    }

    private static class TransferPayload {
        final String orderId;
        final String amountDisplay;
        final String targetName;
        final String targetUserId;
        final String memo;

        private TransferPayload(String orderId, String amountDisplay, String targetName, String targetUserId, String memo) {
            this.orderId = orderId == null ? "" : orderId.trim();
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decodeString("").intern() : amountDisplay.replace(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()).trim();
            this.targetName = TextUtils.isEmpty(targetName) ? StringDecoder.decodeString("").intern() : targetName.trim();
            this.targetUserId = targetUserId == null ? "" : targetUserId.trim();
            this.memo = memo == null ? "" : memo.trim();
        }

        static TransferPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            text = text.substring(4).trim();
            String orderId = "";
            String marker = StringDecoder.decodeString("").intern();
            int orderIndex = text.indexOf(marker);
            if (orderIndex >= 0) {
                orderId = text.substring(orderIndex + 3).trim();
                text = text.substring(0, orderIndex).trim();
            }
            String memo = "";
            marker = StringDecoder.decodeString("").intern();
            int noteIndex = text.indexOf(marker);
            if (noteIndex >= 0) {
                memo = text.substring(noteIndex + 6).trim();
                text = text.substring(0, noteIndex).trim();
            }
            String targetUserId = "";
            String userIdMarker = StringDecoder.decodeString("").intern();
            int uidIndex = text.indexOf(userIdMarker);
            if (uidIndex < 0) {
                userIdMarker = StringDecoder.decodeString("").intern();
                uidIndex = text.indexOf(userIdMarker);
            }
            if (uidIndex >= 0) {
                targetUserId = text.substring(uidIndex + userIdMarker.length()).trim();
                text = text.substring(0, uidIndex).trim();
            }
            String amount = "";
            int amountIndex = Math.max(text.indexOf(StringDecoder.decodeString("").intern()), text.indexOf(StringDecoder.decodeString("").intern()));
            if (amountIndex >= 0) {
                String amountPart = text.substring(amountIndex).trim();
                int amountEnd = amountPart.indexOf(' ');
                amount = amountEnd > 0 ? amountPart.substring(0, amountEnd).trim() : amountPart;
            }
            String targetName = "";
            int toIndex = text.indexOf(StringDecoder.decodeString("").intern());
            if (toIndex >= 0) {
                targetName = text.substring(toIndex + 2).trim();
            }
            return new TransferPayload(orderId, amount, targetName, targetUserId, memo);
        }

        String displayStatusLine(boolean finished) {
            String status = finished ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
            String separator = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(targetName)) {
                status = StringDecoder.decodeString("").intern() + targetName + separator + status;
            }
            if (!TextUtils.isEmpty(memo)) {
                status = status + separator + memo;
            }
            return status;
        }
    }

    private static class ContactCardPayload {
        final long userId;
        final String displayUid;
        final String name;
        final String remarkName;
        final String avatarKey;
        final String vipLevel;

        private ContactCardPayload(long userId, String userIdText, String name, String remarkName, String avatarKey, String vipLevel) {
            this.userId = userId;
            displayUid = GatDisplayUid.value(userIdText);
            this.name = firstNonEmpty(name, remarkName, displayUid, userId > 0 ? String.valueOf(userId) : StringDecoder.decodeString("").intern());
            this.remarkName = remarkName == null ? "" : remarkName.trim();
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
            this.vipLevel = vipLevel == null ? "" : vipLevel.trim();
        }

        static ContactCardPayload fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            String idKey = StringDecoder.decodeString("").intern();
            long userId = object.optLong(idKey, 0L);
            String userIdKey = StringDecoder.decodeString("").intern();
            userId = object.optLong(userIdKey, userId);
            if (userId <= 0L) {
                userId = parseFlexibleLong(firstNonEmpty(
                        object.optString(userIdKey, ""),
                        object.optString(idKey, ""),
                        object.optString(StringDecoder.decodeString("").intern(), "")
                ));
            }
            String displayUid = GatDisplayUid.value(
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), "")
            );
            String remarkKey = StringDecoder.decodeString("").intern();
            String name = firstNonEmpty(
                    object.optString(remarkKey, ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    displayUid
            );
            return new ContactCardPayload(
                    userId,
                    displayUid,
                    name,
                    object.optString(remarkKey, ""),
                    object.optString(StringDecoder.decodeString("").intern(), ""),
                    object.optString(StringDecoder.decodeString("").intern(), "")
            );
        }

        static ContactCardPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            if (!text.startsWith(StringDecoder.decodeString("").intern())) {
                return null;
            }
            String body = text.substring(4).trim();
            if (body.startsWith("")) {
                try {
                    return ContactCardPayload.fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new ContactCardPayload(0L, "", body, "", "", "");
        }

        String displayName() {
            return firstNonEmpty(remarkName, name, StringDecoder.decodeString("").intern());
        }

        String toMessageContent() {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                object.put(StringDecoder.decodeString("").intern(), userId);
                object.put(StringDecoder.decodeString("").intern(), userId);
                object.put(StringDecoder.decodeString("").intern(), displayUid);
                object.put(StringDecoder.decodeString("").intern(), name);
                object.put(StringDecoder.decodeString("").intern(), remarkName);
                object.put(StringDecoder.decodeString("").intern(), avatarKey);
                object.put(StringDecoder.decodeString("").intern(), vipLevel);
            } catch (Exception ignored) {
            }
            return StringDecoder.decodeString("").intern() + object;
        }
    }

    private static class GroupCardPayload {
        final String groupId;
        final long chatId;
        final String title;
        final int memberCount;
        final String avatarKey;

        private GroupCardPayload(String groupId, long chatId, String title, int memberCount, String avatarKey) {
            this.groupId = groupId == null ? "" : groupId.trim();
            this.chatId = chatId;
            this.title = firstNonEmpty(title, StringDecoder._se_v1("").intern());
            this.memberCount = Math.max(0, memberCount);
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
        }

        static GroupCardPayload fromJson(JSONObject object) {
            if (object == null) {
                return null;
            }
            String groupId = firstNonEmpty(
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
            long chatId = object.optLong(StringDecoder._se_v1("").intern(), 0);
            if (chatId < 0) {
                chatId = -chatId;
            }
            if (chatId <= 0) {
                chatId = parseFlexibleLong(groupId);
            }
            if (TextUtils.isEmpty(groupId) && chatId > 0) {
                groupId = String.valueOf(chatId);
            }
            String title = firstNonEmpty(
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    StringDecoder._se_v1("").intern()
            );
            int memberCount = object.optInt(StringDecoder._se_v1("").intern(), 0);
            String avatarKey = object.optString(StringDecoder._se_v1("").intern(), "");
            return new GroupCardPayload(groupId, chatId, title, memberCount, avatarKey);
        }

        static GroupCardPayload parse(String raw) {
            if (TextUtils.isEmpty(raw)) {
                return null;
            }
            String value = raw.trim();
            if (!value.startsWith(StringDecoder._se_v1("").intern())) {
                return null;
            }
            String content = value.substring(5).trim();
            if (content.startsWith("")) {
                try {
                    return fromJson(new JSONObject(content));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            return new GroupCardPayload("", 0, content, 0, "");
        }

        String displayTitle() {
            return firstNonEmpty(title, StringDecoder._se_v1("").intern());
        }

        String groupContextId(long selfUid) {
            String prefix = StringDecoder._se_v1("").intern();
            return firstNonEmpty(groupId,
                    selfUid > 0 ? prefix + selfUid : "",
                    chatId > 0 ? prefix + chatId : "");
        }

        String memberLine() {
            return StringDecoder._se_v1("").intern();
        }

        String toMessageContent() {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                object.put(StringDecoder._se_v1("").intern(), groupId);
                object.put(StringDecoder._se_v1("").intern(), chatId);
                object.put(StringDecoder._se_v1("").intern(), title);
                object.put(StringDecoder._se_v1("").intern(), memberCount);
                object.put(StringDecoder._se_v1("").intern(), avatarKey);
            } catch (Exception ignored) {
            }
            return StringDecoder._se_v1("").intern() + object;
        }
    }

    private static class SendCircleButton extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();

        SendCircleButton(Context context) {
            super(context);
            fillPaint.setColor(0xff1aad19);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0x33000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(1));
            iconPaint.setColor(0xffffffff);
            iconPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float radius = Math.min(w, h) * .47f;
            float cx = w / 2f;
            float cy = h / 2f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(.5f), strokePaint);

            iconPath.reset();
            iconPath.moveTo(w * .30f, h * .50f);
            iconPath.lineTo(w * .72f, h * .28f);
            iconPath.lineTo(w * .58f, h * .72f);
            iconPath.lineTo(w * .49f, h * .56f);
            iconPath.lineTo(w * .30f, h * .50f);
            canvas.drawPath(iconPath, iconPaint);
        }
    }

    private static class ChatEmojiItem {
        final long id;
        final String category;
        final String title;
        final String imageUrl;
        final String imageData;
        final String mimeType;
        final String contentHash;
        private boolean bitmapDecoded;
        private Bitmap decodedBitmap;

        ChatEmojiItem(long id, String category, String title, String imageUrl, String imageData, String mimeType, String contentHash) {
            this.id = id;
            this.category = category;
            this.title = title;
            this.imageUrl = imageUrl;
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.contentHash = contentHash;
        }

        static ChatEmojiItem from(JSONObject object, String fallbackCategory) {
            String imageUrlKey;
            return new ChatEmojiItem(
                    object.optLong(StringDecoder._se_v1("").intern(), 0),
                    object.optString(StringDecoder._se_v1("").intern(), fallbackCategory),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(imageUrlKey = StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    normalizeGroupChatEmojiMime(
                            object.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()),
                            object.optString(imageUrlKey, "")
                    ),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
        }

        Bitmap bitmap() {
            if (!bitmapDecoded) {
                bitmapDecoded = true;
                if (!TextUtils.isEmpty(imageData)) {
                    try {
                        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                        decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception ignored) {
                    }
                }
            }
            return decodedBitmap;
        }

        String cacheKey() {
            if (!TextUtils.isEmpty(contentHash)) {
                return contentHash;
            }
            String separator = StringDecoder._se_v1("").intern();
            return category + separator + id + separator + imageUrl;
        }
    }
}
