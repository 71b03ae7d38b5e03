package org.telegram.ui;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.v1.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRedPacketActivity extends BaseFragment {

    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(
                String senderName,
                String senderFlag,
                String amountDisplay,
                String recordKind,
                String amountValue,
                String count,
                String greeting,
                String remainingAmount);
    }

    public static final int MODE_SEND_NORMAL = 0;
    public static final int MODE_SEND_LUCKY = 1;
    public static final int MODE_OPEN = 2;
    public static final int MODE_DETAIL_SINGLE = 3;
    public static final int MODE_DETAIL_MULTI = 4;
    public static final int MODE_RECORD_RECEIVED = 5;
    public static final int MODE_RECORD_SENT = 6;
    public static final int MODE_GROUP_SEND_NORMAL = 7;
    public static final int MODE_GROUP_SEND_LUCKY = 8;
    public static final int MODE_PSD_SEND_PERSONAL = 20;
    public static final int MODE_PSD_SEND_GROUP = 21;
    public static final int MODE_PSD_CHAT_CLAIMED = 22;
    public static final int MODE_PSD_MORE_LEFT = 23;
    public static final int MODE_PSD_MORE_RIGHT = 24;
    public static final int MODE_PSD_OPEN_READY = 25;
    public static final int MODE_PSD_OPEN_EMPTY = 26;
    public static final int MODE_PSD_DETAIL_SINGLE = 27;
    public static final int MODE_PSD_DETAIL_GROUP_DONE = 28;
    public static final int MODE_PSD_DETAIL_GROUP_PROGRESS = 29;
    public static final int MODE_PSD_RECORD_RECEIVED = 30;
    public static final int MODE_PSD_RECORD_SENT = 31;

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int INPUT_BAR_HEIGHT_DP = 79;
    private static final int RED_HEADER_FILL_COLOR = -3145728;
    private static final int GREETING_INPUT_MAX_CHARS = 10;
    private static final int GREETING_CARD_MAX_CHARS = 9;

    private int mode;
    private float scaleFactor = 1.0f;
    private String walletBalance = StringDecoder._se_v1("").intern();
    private String amount = "";
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerId = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    private String groupId = "";
    private long groupChatId;
    private boolean explicitPeer;
    private boolean loading;
    private boolean submitting;
    private boolean detailLoading;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsFailed;

    private RedPacketState redPacket;
    private boolean sentRecordsFailed;

    private int detailLayoutGeneration;

    private EditText amountInput;
    private boolean configLoaded;
    private FrameLayout content;
    private EditText countInput;
    private RedPacketDetailScrollView detailScroll;
    private long exclusiveTargetUserId;
    private GatFundsRecovery.CardPermission financialCardPermission;
    private GatFundsRecovery fundsRecovery;
    private EditText greetingInput;
    private FrameLayout memberGroupFormLayer;
    private boolean memberGroupGreetingPresetCleared;
    private Runnable pendingDetailRefresh;
    private boolean readOnlyQaPreview;
    private int receivedRecordCount;
    private JSONArray recipientMembersForQa;
    private boolean recordsLoading;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    private FrameLayout root;
    private TextView sendAmountText;
    private int sentRecordCount;
    private String exclusiveTargetName = "";
    private String memberGroupCountText = "";
    private String receivedRecordTotal;
    private String sentRecordTotal = receivedRecordTotal = StringDecoder._se_v1("").intern();

    // Re-polls the packet detail every 30 seconds while a detail screen is shown.
    private final Runnable refreshDetail = new Runnable() {
        @Override
        public void run() {
            if (isPaused() || readOnlyQaPreview || !isDetailMode()) {
                return;
            }
            refreshRedPacketDetail();
            AndroidUtilities.runOnUIThread(this, 30000);
        }
    };

    private final List<RedPacketRecord> receivedRecords = new ArrayList<RedPacketRecord>();
    private final List<RedPacketRecord> sentRecords = new ArrayList<RedPacketRecord>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    public GatRedPacketActivity() {
        this(MODE_SEND_NORMAL);
    }

    public GatRedPacketActivity(int mode) {
        this.mode = mode;
    }

    private void addChatPreview(Context context, FrameLayout parent) {
        parent.addView(cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(32), s(25), 0f, 0f));
        parent.addView(simpleBubble(context, -1), LayoutHelper.createFrame(s(86), s(44), Gravity.LEFT | Gravity.TOP, s(80), s(25), 0f, 0f));
        parent.addView(simpleBubble(context, -7738271), LayoutHelper.createFrame(s(77), s(48), Gravity.RIGHT | Gravity.TOP, 0f, s(98), s(77), 0f));
        parent.addView(cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.RIGHT | Gravity.TOP, 0f, s(100), s(25), 0f));
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setOnClickListener(v -> {
            mode = MODE_OPEN;
            rebuild(context);
        });
        parent.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.LEFT | Gravity.TOP, s(91), s(190), 0f, 0f));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1.0f));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(45), s(52), Gravity.LEFT | Gravity.TOP, s(14), s(-7), 0f, 0f));
        TextView greetingText = text(context, redPacketCardGreeting(StringDecoder._se_v1("").intern()), 12, -256, true);
        greetingText.setSingleLine(true);
        addTo(card, greetingText, 130, 24, 58, 21);
        View line = new View(context);
        line.setBackgroundColor(-256);
        card.addView(line, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.LEFT | Gravity.TOP, 0f, s(57), 0f, 0f));
        addTo(card, text(context, StringDecoder._se_v1("").intern(), 14, -1, true), 100, 25, 10, 58);
        TextView subtitle = text(context, StringDecoder._se_v1("").intern(), 13, -1, true);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(card, subtitle, 52, 24, 114, 58);
    }

    private void addGroupFormRow(Context context, FrameLayout parent, String label, String value, int y, boolean clickable, boolean required) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(-1, 18, -1907998));
        parent.addView(row, LayoutHelper.createFrame(s(276), s(38), Gravity.LEFT | Gravity.TOP, s(24), s(y), 0f, 0f));
        TextView dot = text(context, required ? StringDecoder._se_v1("").intern() : "", 10, -1, true);
        dot.setGravity(Gravity.CENTER);
        dot.setBackground(roundRect(-54784, 2, 0));
        row.addView(dot, LayoutHelper.createFrame(s(11), s(13), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0f, 0f, 0f));
        TextView labelView = text(context, label, 12, -16777216, true);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(labelView, LayoutHelper.createFrame(s(90), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(29), 0f, 0f, 0f));
        TextView valueView = text(context, value, 10, -8947849, false);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        row.addView(valueView, LayoutHelper.createFrame(s(128), LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0f, 0f, s(clickable ? 28 : 17), 0f));
        if (clickable) {
            TextView arrow = text(context, StringDecoder._se_v1("").intern(), 16, -16777216, true);
            arrow.setGravity(Gravity.CENTER);
            row.addView(arrow, LayoutHelper.createFrame(s(20), LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP, 0f, 0f, s(8), 0f));
        }
    }

    private void addGroupRedTab(Context context, FrameLayout parent, String label, int x, boolean active) {
        TextView tab = text(context, label, 10, active ? -1 : -16777216, true);
        tab.setGravity(Gravity.CENTER);
        tab.setBackground(roundRect(active ? -3211264 : -1, 12, 0));
        parent.addView(tab, LayoutHelper.createFrame(s(86), s(22), Gravity.LEFT | Gravity.TOP, s(x), s(3), 0f, 0f));
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int x, int y, int width, int height, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, x, y, width, height);
        return imageView;
    }

    private void addLegacyRedHeaderUnderlay(Context context) {
        View background = new View(context);
        background.setBackgroundColor(RED_HEADER_FILL_COLOR);
        root.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(92), Gravity.LEFT | Gravity.TOP));
    }

    private EditText addMemberGroupEditText(Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText editText = sendEditText(context, hint, 12, inputType, gravity);
        editText.setTextColor(0xFF5F5F5F);
        editText.setHintTextColor(0xFF9B9B9B);
        editText.setIncludeFontPadding(false);
        editText.setLineSpacing(0f, 1.0f);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setCursorVisible(false);
            editText.setLongClickable(false);
            editText.setClickable(false);
        }
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, editText, x, y, width, height);
        return editText;
    }

    private void addMemberGroupIcon(Context context, int resId, int x, int y, int width, int height) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(resId);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, icon, x, y, width, height);
    }

    private void addMemberGroupLabel(Context context, String label, int x, int y, int width, int height) {
        TextView text = text(context, label, 15, -16777216, true);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setSingleLine(true);
        text.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, text, x, y, width, height);
    }

    private void addMemberGroupRedPacketTab(Context context, String label, boolean active, int x, int y, int width, Runnable action) {
        TextView tab = text(context, label, 12, active ? -1 : -16777216, true);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setIncludeFontPadding(false);
        tab.setBackground(roundRect(active ? 0xFFCF0000 : 0xFFE8E8E8, 14, 0xFFBEBEBE));
        tab.setElevation(px(2));
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, tab, x, y, width, 76);
        GatSliceStateRenderer.addClickPx(memberGroupFormLayer, x, y, width, 76, action);
        if (active) {
            // Pointer under the selected tab, centred horizontally.
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(statePointerResource(label));
            arrow.setScaleType(ImageView.ScaleType.FIT_XY);
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, arrow, x + (width - 34) / 2, y + 72, 34, 29);
        }
    }

    private TextView addMemberGroupText(Context context, String text, float size, int color, boolean bold, int gravity, int x, int y, int width, int height) {
        TextView label = text(context, text, Math.round(size / 3.0f), color, bold);
        label.setGravity(gravity);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, label, x, y, width, height);
        return label;
    }

    private void addOpenPacketPanel(FrameLayout root, Context context, boolean disabled, int panelX, int panelY, View.OnClickListener open, View.OnClickListener back) {
        RedPacketState state = currentRedPacket();
        addPsdImage(root, context, R.drawable.im_red_open_panel, 913, 1138, panelX, panelY, ImageView.ScaleType.FIT_XY);
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 72, -42178, true, Gravity.CENTER, panelX + 262, panelY + 88, 384, 69);
        addPsdText(root, context, disabled ? StringDecoder._se_v1("").intern() : state.greeting, 72, -256, true, Gravity.CENTER, panelX + 129, panelY + 319, 651, 77);
        addPsdView(root, psdFixedText(context, state.senderName + StringDecoder._se_v1("").intern(), 48, -16777216, true, Gravity.CENTER), 720, 60, panelX + 96, panelY + 490);
        if (disabled) {
            TextView closeText = addPsdText(root, context, StringDecoder._se_v1("").intern(), 48, -9492992, true, Gravity.CENTER, panelX + 250, panelY + 739, 417, 90);
            closeText.setBackground(roundRect(-10936, 15, 0));
            closeText.setClickable(true);
            closeText.setOnClickListener(back);
        } else {
            TextView openText = addPsdText(root, context, StringDecoder._se_v1("").intern(), 150, -9362176, true, Gravity.CENTER, panelX + 314, panelY + 685, 260, 260);
            openText.setBackground(roundRect(-10936, 100, 0));
            openText.setClickable(true);
            openText.setOnClickListener(open);
        }
    }

    private void addPsdBubble(FrameLayout root, int x, int y, int width, int height, int color) {
        addPsdPill(root, x, y, width, height, 24, color, color == -1 ? 0xFFD4D4D4 : 0);
    }

    private void addPsdClaimRow(Context context, int x, int y, String text, int textX, int textY) {
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 18, -1, true, Gravity.CENTER, x, y, 40, 51).setBackground(roundRect(-54784, 1, 0));
        addPsdText(root, context, text, 21, -5598076, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, textX, textY, 320, 29);
    }

    private void addPsdDetailRow(FrameLayout parent, Context context, String rightBold, String leftNormal, String rightSmall, boolean rightActive, int x, int y) {
        addPsdImage(parent, context, R.drawable.im_red_detail_row, 765, 146, x, y, ImageView.ScaleType.FIT_XY);
        addPsdView(parent, psdFixedText(context, rightBold, 42, -16777216, true, Gravity.CENTER_VERTICAL | Gravity.LEFT), 470, 48, x + 24, y + 8);
        addPsdView(parent, psdFixedText(context, rightSmall, 42, -16777216, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 55, x + 510, y + 16);
        addPsdView(parent, psdFixedText(context, leftNormal, 27, -16777216, false, Gravity.CENTER_VERTICAL | Gravity.LEFT), rightActive ? 480 : 717, 36, x + 24, y + 92);
        if (rightActive) {
            addPsdView(parent, psdFixedText(context, StringDecoder._se_v1("").intern(), 30, -3044864, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 40, x + 510, y + 84);
        }
    }

    private EditText addPsdEditText(FrameLayout root, Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText editText = sendEditText(context, hint, 16, inputType, gravity);
        addPsdView(root, editText, width, height, x, y);
        return editText;
    }

    private void addPsdHeader(Context context, String title, int titleColor, String rightText) {
        View fill = new View(context);
        fill.setBackgroundColor(RED_HEADER_FILL_COLOR);
        addPsdView(root, fill, 1125, 260, 0, 0);
        addPsdImage(root, context, R.drawable.im_red_send_header, 1125, 507, 0, 0, ImageView.ScaleType.FIT_XY);
        ImageView back = addPsdImage(root, context, R.drawable.im_red_back_arrow, 48, 63, 62, 216, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        // Title geometry depends on whether the title is long, a special title, or a regular one.
        int titleLength = title.length();
        String specialTitle = StringDecoder._se_v1("").intern();
        int titleY = titleLength > 5 ? 231 : specialTitle.equals(title) ? 247 : 227;
        int titleWidth = title.length() > 5 ? 541 : specialTitle.equals(title) ? 254 : 142;
        int titleX = title.length() > 5 ? 265 : specialTitle.equals(title) ? 408 : 463;
        addPsdText(root, context, title, title.length() > 5 ? 64.0f : specialTitle.equals(title) ? 58 : 48, titleColor, true, Gravity.CENTER, titleX, titleY, titleWidth, title.length() > 5 ? 64 : 58);
        TextView action = addPsdText(root, context, rightText, 48, -1, true, Gravity.CENTER, 817, StringDecoder._se_v1("").intern().equals(rightText) ? 148 : 131, 226, 67);
        action.setBackground(roundRect(0x55A00000, 3, 0x66FFFFFF));
        if (StringDecoder._se_v1("").intern().equals(rightText)) {
            action.setClickable(true);
            action.setOnClickListener(v -> {
                mode = MODE_PSD_RECORD_RECEIVED;
                rebuild(context);
            });
        }
    }

    private ImageView addPsdImage(FrameLayout root, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addPsdView(root, imageView, width, height, x, y);
        return imageView;
    }

    private void addPsdInputBar(Context context, int y) {
        FrameLayout bar = new FrameLayout(context);
        addPsdView(root, bar, 1125, 240, 0, y);
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1.0f));
        addPsdImage(bar, context, R.drawable.im_chat_mic_icon, 103, 103, 46, 69, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_input_box, 639, 100, 185, 77, ImageView.ScaleType.FIT_XY);
        addPsdImage(bar, context, R.drawable.im_chat_emoji_icon, 96, 96, 860, 79, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_plus_icon, 96, 98, 989, 84, ImageView.ScaleType.FIT_CENTER);
    }

    private void addPsdInputRow(FrameLayout parent, Context context, int x, int y, String label, String value, boolean arrow) {
        addPsdInputRow(parent, context, x, y, label, value, arrow, true);
    }

    private static class RedPacketRecord {
        String name;
        long senderUserId;
        String time;
        String amountDisplay;
    }
}
