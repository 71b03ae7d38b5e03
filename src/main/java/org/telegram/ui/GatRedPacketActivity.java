/*
 * Builds a full-screen red packet fragment that tears down and rebuilds its whole view tree in
 * rebuild() whenever the integer mode changes, picking among send forms, an open-packet card,
 * detail pages and sent/received record lists. Layouts sit on a fixed design grid: most positions
 * are 375-wide layout units scaled by scaleFactor, and the PSD-style pages use coordinates three
 * times larger that addPsdView divides by 3. Typed values flow from the EditTexts into the amount,
 * count and greeting fields through text watchers and syncSendInputs. They are then normalized,
 * confirmed through a payment password dialog and paid through GatFundsRecovery, whose result
 * comes back through handleRedPacketResult. Server replies are merged into one shared
 * RedPacketState by applyRedPacket, and detail pages re-poll it, using a generation counter to
 * drop callbacks that arrive after a rebuild.
 */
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import apkmanager.stringen.v1.He4c3443d;
import org.json.JSONObject;
import org.telegram.messenger.MessagesController;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.util.TypedValue;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.widget.ScrollView;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import java.util.Locale;
import org.telegram.messenger.GatUserMessage;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Toast;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import android.app.Dialog;
import android.text.InputFilter;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class GatRedPacketActivity extends BaseFragment {

    /**
     * Callback for a finished send. handleRedPacketResult clears the stored delegate before
     * calling it, so it fires at most once, and then closes the fragment instead of showing the
     * packet.
     */
    public interface RedPacketCompletionDelegate {
        void onRedPacketSent(String id, String amount, String amountText, String blessing, String userId, String userName, String time, String status);
    }

    /**
     * Mode values choose the page that rebuild() builds. Values 0 to 8 use the 375-unit layouts
     * and the member-group slice states, and every value of 20 or more goes through
     * buildPsdRedPacketPage. advance() cycles only through 0 to 6.
     */
    public static final int MODE_SEND_NORMAL = 0;
    public static final int MODE_SEND_LUCKY = 1;
    public static final int MODE_OPEN = 2;
    public static final int MODE_DETAIL_SINGLE = 3;
    public static final int MODE_DETAIL_MULTI = 4;
    public static final int MODE_RECORD_RECEIVED = 5;
    public static final int MODE_RECORD_SENT = 6;
    public static final int MODE_GROUP_SEND_NORMAL = 7;
    public static final int MODE_GROUP_SEND_LUCKY = 8;
    /**
     * In buildPsdRedPacketPage, 20 and any value of 20 or more without its own branch fall through
     * to the personal send form.
     */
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

    /**
     * Reference screen size in dp. updateScaleFactor divides the real width by the same 375 to get
     * scaleFactor, and the PSD coordinates use three times this width (1125).
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int INPUT_BAR_HEIGHT_DP = 79;
    /**
     * Opaque red drawn under the header images by addLegacyRedHeaderUnderlay and addPsdHeader, so
     * the area behind the header artwork is filled in.
     */
    private static final int RED_HEADER_FILL_COLOR = -3145728;
    /**
     * Same values as the greeting cap in normalizeGreetingInput and the EditText length filter in
     * sendEditText (10), and the card truncation in redPacketCardGreeting (9).
     */
    private static final int GREETING_INPUT_MAX_CHARS = 10;
    private static final int GREETING_CARD_MAX_CHARS = 9;

    /**
     * Current page selector. Taps, payment results, recovery and the QA setters change it;
     * rebuild() and the isXxxMode checks read it.
     */
    private int mode;
    /**
     * Screen width in dp divided by 375; s() and sf() multiply by it. It stays 1.0 until
     * updateScaleFactor runs in createView or createOpenDialog.
     */
    private float scaleFactor = 1.0f;
    private String walletBalance = StringDecoder._se_v1("").intern();
    /**
     * Raw amount text as typed. It is normalized only when displayed (displayAmount) or submitted
     * (normalizeAmountForSubmit).
     */
    private String amount = "";
    /**
     * Packet count. Text that does not parse in the count input sets it to 0, which
     * normalizeCountForSubmit may pass on so that sendRedPacket rejects the send.
     */
    private int count = 1;
    private String greeting = StringDecoder._se_v1("").intern();
    private String peerId = StringDecoder._se_v1("").intern();
    private String peerName = StringDecoder._se_v1("").intern();
    /**
     * Group identifier sent with a payment; empty means a one-to-one packet. setGroupContext can
     * build it from the chat id.
     */
    private String groupId = "";
    private long groupChatId;
    /**
     * Set when the caller or a recovered payment supplied the peer, so loadRedPacketConfig keeps
     * peerId and peerName instead of taking them from the server response.
     */
    private boolean explicitPeer;
    /**
     * Guards loadRedPacketConfig against overlapping requests; cleared first thing in its
     * callback.
     */
    private boolean loading;
    /**
     * True from the payment password dialog or an open request until its result or a cancel.
     * sendRedPacket and openRedPacket return early while it is set, which blocks double taps.
     */
    private boolean submitting;
    /**
     * True while a detail poll is in flight. invalidateDetailRefresh clears it so a later poll can
     * start even if the old reply never arrives.
     */
    private boolean detailLoading;
    /**
     * Loaded and failed flags for each list. loadRedPacketRecords skips the request while either
     * flag is set, and the retry tap on the empty text clears only the failed flag.
     */
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsLoaded;
    private boolean receivedRecordsFailed;

    /**
     * Created on first use by currentRedPacket() and merged in place by applyRedPacket and
     * setRedPacketSnapshot.
     */
    private RedPacketState redPacket;
    private boolean sentRecordsFailed;

    /**
     * Incremented by invalidateDetailRefresh on every rebuild, pause and destroy. Detail callbacks
     * capture it and give up once it has moved on.
     */
    private int detailLayoutGeneration;

    /**
     * Input views of the page on screen. rebuild() and renderMemberGroupRedPacketForm null them
     * before building, so syncSendInputs and updateSendInputsFromState work on the views of the
     * page being built.
     */
    private EditText amountInput;
    private boolean configLoaded;
    private FrameLayout content;
    private EditText countInput;
    private RedPacketDetailScrollView detailScroll;
    /**
     * Member chosen in the exclusive picker; 0 or less means none chosen. Mode 8 will not submit
     * without one and opens the picker instead.
     */
    private long exclusiveTargetUserId;
    private GatFundsRecovery.CardPermission financialCardPermission;
    /**
     * Created in createView for send modes outside the QA preview. submitRedPacket pays through it
     * and aborts, clearing submitting, when it is null.
     */
    private GatFundsRecovery fundsRecovery;
    private EditText greetingInput;
    private FrameLayout memberGroupFormLayer;
    /**
     * Set once the greeting preset has been cleared on first focus. After that,
     * updateSendInputsFromState stops writing the greeting back into an empty member-group field.
     */
    private boolean memberGroupGreetingPresetCleared;
    /**
     * The Runnable now applying a detail refresh. It is kept so invalidateDetailRefresh can cancel
     * its 150 ms reposts while the user is scrolling.
     */
    private Runnable pendingDetailRefresh;
    /**
     * QA preview flag. It blocks config, record and detail loads and payments, showing toasts
     * instead. The member-group form stays editable when recipientMembersForQa is also set.
     */
    private boolean readOnlyQaPreview;
    private int receivedRecordCount;
    private JSONArray recipientMembersForQa;
    private boolean recordsLoading;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    private FrameLayout root;
    private TextView sendAmountText;
    private int sentRecordCount;
    private String exclusiveTargetName = "";
    /**
     * Raw text of the member-group count field. It is kept apart from count so an empty or partial
     * entry is shown as typed instead of the clamped number.
     */
    private String memberGroupCountText = "";
    private String receivedRecordTotal;
    /**
     * The chained assignment gives both record totals the same placeholder until a list loads.
     */
    private String sentRecordTotal = receivedRecordTotal = StringDecoder._se_v1("").intern();

    // Re-polls the packet detail every 30 seconds while a detail screen is shown.
    private final Runnable refreshDetail = new Runnable() {
        @Override
        public void run() {
            // A run that returns here does not repost itself, so the polling chain ends. Only
            // onResume starts it again.
            if (isPaused() || readOnlyQaPreview || !isDetailMode()) {
                return;
            }
            refreshRedPacketDetail();
            // Reposts itself every 30000 ms. onResume cancels any pending copy before posting, so
            // a resume does not start a second chain.
            AndroidUtilities.runOnUIThread(this, 30000);
        }
    };

    /**
     * Rows of the received and sent lists. applyRedPacketRecords clears and refills them; the
     * record builders read them through recordsFor.
     */
    private final List<RedPacketRecord> receivedRecords = new ArrayList<RedPacketRecord>();
    private final List<RedPacketRecord> sentRecords = new ArrayList<RedPacketRecord>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    /**
     * Defaults to the personal send form.
     */
    public GatRedPacketActivity() {
        this(MODE_SEND_NORMAL);
    }

    public GatRedPacketActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Draws a static chat mock-up with two avatars, two bubbles and a red packet card, placed in
     * 375-unit coordinates through s(). Tapping the card switches to the open-packet page.
     */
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
        // redPacketCardGreeting caps the card text at nine characters plus a suffix, so it fits on
        // the single line.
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

    /**
     * One rounded form row inside a group send panel. Required rows get a filled marker, and
     * clickable rows keep 28 units on the right for the arrow instead of 17.
     */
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

    /**
     * Pill tab, 86 by 22 units. The active tab is filled red with white text; the inactive tab is
     * white with black text.
     */
    private void addGroupRedTab(Context context, FrameLayout parent, String label, int x, boolean active) {
        TextView tab = text(context, label, 10, active ? -1 : -16777216, true);
        tab.setGravity(Gravity.CENTER);
        tab.setBackground(roundRect(active ? -3211264 : -1, 12, 0));
        parent.addView(tab, LayoutHelper.createFrame(s(86), s(22), Gravity.LEFT | Gravity.TOP, s(x), s(3), 0f, 0f));
    }

    /**
     * Creates an image view and places it in 375-unit coordinates through addView, returning it so
     * callers can attach listeners.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int x, int y, int width, int height, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, x, y, width, height);
        return imageView;
    }

    /**
     * Plain red band 92 units tall, added before the header image so it sits behind it.
     */
    private void addLegacyRedHeaderUnderlay(Context context) {
        View background = new View(context);
        background.setBackgroundColor(RED_HEADER_FILL_COLOR);
        root.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(92), Gravity.LEFT | Gravity.TOP));
    }

    /**
     * EditText for the member-group overlay, placed in design pixels on memberGroupFormLayer,
     * which prepareMemberGroupRedPacketForm must have created first. Its colours and tight padding
     * replace the ones sendEditText sets.
     */
    private EditText addMemberGroupEditText(Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText editText = sendEditText(context, hint, 12, inputType, gravity);
        editText.setTextColor(0xFF5F5F5F);
        editText.setHintTextColor(0xFF9B9B9B);
        editText.setIncludeFontPadding(false);
        editText.setLineSpacing(0f, 1.0f);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // The static QA preview makes the field inert. With QA members supplied it stays editable
        // so the form can be exercised.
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

    /**
     * Adds the tab both as a clickable view and as a separate click region with the same
     * 76-pixel-tall bounds, so either path runs the action; a null action makes the view tap do
     * nothing.
     */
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
            // Example: x 210 and width 240 put the 34-pixel pointer at 210 + (240 - 34) / 2 = 313,
            // at y + 72 so it overlaps the bottom of the 76-pixel tab.
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, arrow, x + (width - 34) / 2, y + 72, 34, 29);
        }
    }

    /**
     * Converts a design-pixel size to the integer size text() takes by dividing by 3 and rounding.
     * For example 108 becomes 36, which sf() then scales.
     */
    private TextView addMemberGroupText(Context context, String text, float size, int color, boolean bold, int gravity, int x, int y, int width, int height) {
        TextView label = text(context, text, Math.round(size / 3.0f), color, bold);
        label.setGravity(gravity);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, label, x, y, width, height);
        return label;
    }

    /**
     * Draws the open-packet panel offset by panelX and panelY in design pixels; buildPsdOpenPacket
     * puts it on the page and createOpenDialog puts it in a dialog. When disabled, the greeting is
     * replaced by a fixed text and a close button calls back; otherwise a round open button calls
     * open.
     */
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

    /**
     * White bubbles get a light grey border. Any other colour passes 0 as the border, which
     * roundRect skips because its alpha is 0.
     */
    private void addPsdBubble(FrameLayout root, int x, int y, int width, int height, int color) {
        addPsdPill(root, x, y, width, height, 24, color, color == -1 ? 0xFFD4D4D4 : 0);
    }

    /**
     * A small marker followed by one line of claim text, both in design pixels on root.
     */
    private void addPsdClaimRow(Context context, int x, int y, String text, int textX, int textY) {
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 18, -1, true, Gravity.CENTER, x, y, 40, 51).setBackground(roundRect(-54784, 1, 0));
        addPsdText(root, context, text, 21, -5598076, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, textX, textY, 320, 29);
    }

    /**
     * One receiver row of a design-pixel detail list. When rightActive is set, the left text
     * narrows from 717 to 480 pixels to make room for an extra right-hand label under the amount.
     */
    private void addPsdDetailRow(FrameLayout parent, Context context, String rightBold, String leftNormal, String rightSmall, boolean rightActive, int x, int y) {
        addPsdImage(parent, context, R.drawable.im_red_detail_row, 765, 146, x, y, ImageView.ScaleType.FIT_XY);
        addPsdView(parent, psdFixedText(context, rightBold, 42, -16777216, true, Gravity.CENTER_VERTICAL | Gravity.LEFT), 470, 48, x + 24, y + 8);
        addPsdView(parent, psdFixedText(context, rightSmall, 42, -16777216, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 55, x + 510, y + 16);
        addPsdView(parent, psdFixedText(context, leftNormal, 27, -16777216, false, Gravity.CENTER_VERTICAL | Gravity.LEFT), rightActive ? 480 : 717, 36, x + 24, y + 92);
        if (rightActive) {
            addPsdView(parent, psdFixedText(context, StringDecoder._se_v1("").intern(), 30, -3044864, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 40, x + 510, y + 84);
        }
    }

    /**
     * Send-form EditText in design pixels. sendEditText decides its filters and, for text fields,
     * its gravity.
     */
    private EditText addPsdEditText(FrameLayout root, Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText editText = sendEditText(context, hint, 16, inputType, gravity);
        addPsdView(root, editText, width, height, x, y);
        return editText;
    }

    /**
     * Draws the red header of the PSD pages: a fill, the header image, a back arrow that closes
     * the fragment, a title and a right-hand action.
     */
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
        // The action sits lower (148 instead of 131) when its text equals the constant compared
        // here, and only that text makes it open the received records (mode 30).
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

    /**
     * Static chat input bar drawn from images, 240 design pixels tall, at the given top.
     */
    private void addPsdInputBar(Context context, int y) {
        FrameLayout bar = new FrameLayout(context);
        addPsdView(root, bar, 1125, 240, 0, y);
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1.0f));
        addPsdImage(bar, context, R.drawable.im_chat_mic_icon, 103, 103, 46, 69, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_input_box, 639, 100, 185, 77, ImageView.ScaleType.FIT_XY);
        addPsdImage(bar, context, R.drawable.im_chat_emoji_icon, 96, 96, 860, 79, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_plus_icon, 96, 98, 989, 84, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Overload that always shows the value.
     */
    private void addPsdInputRow(FrameLayout parent, Context context, int x, int y, String label, String value, boolean arrow) {
        addPsdInputRow(parent, context, x, y, label, value, arrow, true);
    }

    /**
     * One row of the sent or received record list, filled from the server by
     * applyRedPacketRecords.
     */
    private static class RedPacketRecord {
        String name;
        long senderUserId;
        String time;
        String amountDisplay;
    }

    /**
     * Rounded 890 by 120 pill with a bold label on the left. The value, when shown, is
     * right-aligned in a 230-pixel box or left-aligned in a 430-pixel box; gravity 19 is
     * CENTER_VERTICAL|LEFT and 21 is CENTER_VERTICAL|RIGHT.
     */
    private void addPsdInputRow(FrameLayout layout, Context context, int left, int top, String label, String value,
            boolean alignRight, boolean showValue) {
        addPsdPill(layout, left, top, 890, 120, 42, -1, -1842205);
        int textTop = top + 38;
        addPsdText(layout, context, label, 48.0F, -16777216, true, 19, left + 53, textTop, 330, 47);
        if (showValue) {
            addPsdText(layout, context, value, 48.0F, -10066330, true, alignRight ? 21 : 19,
                    alignRight ? left + 600 : left + 428, textTop, alignRight ? 230 : 430, 47);
        }
    }

    /**
     * Full-width 3-pixel line, which is one layout unit tall after addPsdView divides by 3.
     */
    private void addPsdLine(FrameLayout layout, int top, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        addPsdView(layout, view, 1125, 3, 0, top);
    }

    /**
     * Draws the eight-item attachment grid as two rows of four. The parallel arrays give each icon
     * and label its design-pixel box and share the index i, so changing one entry means changing
     * the same index in every array.
     */
    private void addPsdMoreGrid(Context context) {
        View background = new View(context);
        background.setBackgroundColor(-1);
        // The background is 1175 wide from -25 so it overhangs both edges. The negative offset
        // reaches s(float), which rounds negative values without scaling, so it stays about -8
        // units.
        addPsdView(root, background, 1175, 667, -25, 1783);
        int[] icons = {R.drawable.im_chat_more_camera, R.drawable.im_chat_more_album, R.drawable.im_chat_more_redpacket,
                R.drawable.im_chat_more_transfer, R.drawable.im_chat_more_call, R.drawable.im_chat_more_exchange,
                R.drawable.im_chat_more_card, R.drawable.im_chat_more_group_card};
        String[] labels = new String[8];
        String cardLabel = He4c3443d._se_v1("").intern();
        String groupCardLabel = He4c3443d._se_v1("").intern();
        labels[0] = He4c3443d._se_v1("").intern();
        labels[1] = He4c3443d._se_v1("").intern();
        labels[2] = He4c3443d._se_v1("").intern();
        labels[3] = He4c3443d._se_v1("").intern();
        labels[4] = He4c3443d._se_v1("").intern();
        labels[5] = He4c3443d._se_v1("").intern();
        labels[6] = cardLabel;
        labels[7] = groupCardLabel;
        int[] iconLefts = {53, 342, 666, 909, 63, 360, 642, 888};
        int[] iconTops = {1874, 1874, 1874, 1874, 2189, 2189, 2189, 2189};
        int[] iconWidths = {123, 138, 90, 102, 102, 102, 138, 144};
        int[] iconHeights = {102, 102, 102, 102, 102, 102, 102, 102};
        int[] labelLefts = {6, 303, 603, 852, 6, 303, 603, 852};
        int[] labelTops = {2003, 2003, 2003, 2003, 2318, 2318, 2318, 2318};
        int[] labelWidths = {216, 216, 216, 216, 216, 216, 216, 216};
        for (int i = 0; i < 8; i++) {
            addPsdImage(root, context, icons[i], iconWidths[i], iconHeights[i], iconLefts[i], iconTops[i],
                    ImageView.ScaleType.FIT_CENTER);
            addPsdText(root, context, labels[i], 48.0F, -16770963, true, 17, labelLefts[i], labelTops[i],
                    labelWidths[i], 47);
        }
    }

    /**
     * Centres a pill on x 533 whose width follows the label: the estimate plus 96, clamped to
     * 263..760. Example: a width of 400 gives a pill from 333 and a 316-pixel text box starting at
     * 375.
     */
    private void addPsdPeerTargetPill(Context context) {
        String label = new StringBuilder(He4c3443d._se_v1("").intern())
                .append(TextUtils.isEmpty(peerName) ? "" : peerName).toString();
        int width = boundedSourceWidth(label, 36.0F, 263, 760, 96);
        int halfWidth = width / 2;
        addPsdPill(root, 533 - halfWidth, 380, width, 72, 36, -1, -2697514);
        TextView view = psdFixedText(context, label, 36.0F, -16777216, true, 17);
        addPsdView(root, view, Math.max(1, width - 84), 48, 575 - halfWidth, 392);
    }

    /**
     * Radius is given in design pixels and divided by 3, with a floor of 1, because roundRect
     * takes layout units.
     */
    private void addPsdPill(FrameLayout layout, int left, int top, int width, int height, int radius, int color,
            int borderColor) {
        View view = new View(layout.getContext());
        view.setBackground(roundRect(color, Math.max(1, Math.round(radius / 3.0F)), borderColor));
        addPsdView(layout, view, width, height, left, top);
    }

    /**
     * Record row. With showAvatar set (the received list) the sender's avatar is shown; otherwise
     * a fixed icon.
     */
    private void addPsdRecordRow(FrameLayout layout, Context context, RedPacketRecord record, boolean showAvatar,
            int top) {
        if (showAvatar) {
            addPsdView(layout,
                    recordAvatar(context,
                    MessagesController.getInstance(currentAccount).getUser(Long.valueOf(record.senderUserId)),
                    record.senderUserId, record.name, 96), 96, 96, 8, top + 28);
        } else {
            addPsdImage(layout, context, R.drawable.im_red_mode_icon, 96, 96, 8, top + 28,
                    ImageView.ScaleType.FIT_CENTER);
        }
        TextView nameView = psdFixedText(context, record.name, 39.0F, -16777216, true, 19);
        int textTop = top + 24;
        addPsdView(layout, nameView, 345, 54, 112, textTop);
        TextView amountView = psdFixedText(context, record.amountDisplay, 42.0F, -16777216, true, 21);
        // Shrink the amount text so it fits into its column.
        float textWidth = amountView.getPaint().measureText(record.amountDisplay);
        float maxWidth = AndroidUtilities.dp(s(80));
        // Example: a measured width of 300 px against a 240 px limit multiplies the text size by
        // 240 / 300 = 0.8. Text that already fits keeps its size.
        if (textWidth > maxWidth) {
            amountView.setTextSize(0, amountView.getTextSize() * maxWidth / textWidth);
        }
        addPsdView(layout, amountView, 240, 54, 488, textTop);
        addPsdView(layout, psdFixedText(context, record.time, 30.0F, -13421773, false, 19), 600, 42, 112, top + 92);
    }

    /**
     * Record tab. A selected tab uses an image background and a down chevron; an unselected tab
     * uses a rounded fill with elevation and a right chevron.
     */
    private void addPsdRecordTab(Context context, String label, boolean selected, int left, int top) {
        FrameLayout layout = new FrameLayout(context);
        if (selected) {
            layout.addView(cutImage(context, R.drawable.im_red_record_button, ImageView.ScaleType.FIT_XY),
                    LayoutHelper.createFrame(-1, -1.0F));
        } else {
            layout.setBackground(roundRect(-1102799, 8, -1));
            layout.setElevation(px(1));
        }
        layout.setClickable(true);
        layout.setOnClickListener(view -> {
            // The target mode depends on whether the label contains a constant substring: 30 shows
            // received records and 31 sent ones.
            mode = label.contains(He4c3443d._se_v1("").intern()) ? 30 : 31;
            rebuild(context);
        });
        addPsdView(root, layout, 240, 84, left, top);
        TextView textView = text(context, label, 13, -1, true);
        textView.setGravity(17);
        textView.setSingleLine(true);
        textView.setIncludeFontPadding(false);
        layout.addView(textView, LayoutHelper.createFrame(s(58), -1.0F, 51, s(4), 0.0F, 0.0F, 0.0F));
        layout.addView(new RecordChevronView(context, selected),
                LayoutHelper.createFrame(s(selected ? 14 : 12), s(selected ? 13 : 16), 21, 0.0F, 0.0F, s(3), 0.0F));
    }

    /**
     * Chat red-packet card in design pixels. A null status marks an unclaimed card: the greeting
     * turns yellow (-256), the label a brighter red, and the status line is left out.
     */
    private void addPsdRedCard(Context context, int left, int top, String cardGreeting, String status,
            int greetingLeft, int greetingTop, int statusLeft, int statusTop, int labelLeft, int labelTop,
            int tagLeft, int tagTop) {
        addPsdImage(root, context, R.drawable.im_group_redpacket_bg, 484, 191, left, top, ImageView.ScaleType.FIT_XY);
        addPsdImage(root, context, R.drawable.im_group_redpacket_icon, 98, 126, left + 32, top - 25,
                ImageView.ScaleType.FIT_CENTER);
        addPsdText(root, context, redPacketCardGreeting(cardGreeting), 24.0F, status == null ? -256 : -1, true, 19,
                greetingLeft, greetingTop, 302, 35);
        if (status != null) {
            addPsdText(root, context, status, 24.0F, -1, false, 19, statusLeft, statusTop, 168, 32);
        }
        int labelColor = status == null ? -49088 : -3507604;
        addPsdText(root, context, He4c3443d._se_v1("").intern(), 24.0F, labelColor, false, 19,
                labelLeft, labelTop, 167, 32);
        addPsdText(root, context, He4c3443d._se_v1("").intern(), 18.0F, -1, false,
                21, tagLeft, tagTop, 66, 22);
    }

    /**
     * The button image is drawn 4 px left of and 8 px above the transparent clickable text box, so
     * the artwork frames it. Callers attach the click listener to the returned view.
     */
    private TextView addPsdSendButton(FrameLayout layout, Context context, String label, int left, int top) {
        addPsdImage(layout, context, R.drawable.im_red_send_button, 398, 124, left - 4, top - 8,
                ImageView.ScaleType.FIT_XY);
        TextView button = addPsdText(layout, context, label, 54.0F, -1, true, 17, left, top, 391, 109);
        button.setBackgroundColor(0);
        button.setClickable(true);
        return button;
    }

    /**
     * Single-line text in design pixels whose box grows to fit an estimated text width. The size
     * is divided by 3 and scaled by sf(), and overflow is ellipsized.
     */
    private TextView addPsdText(FrameLayout layout, Context context, String text, float size, int color, boolean bold,
            int gravity, int left, int top, int width, int height) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(1, sf(size / 3.0F));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), 1);
        }
        // Widen (around the same center) or grow the box when the text does not fit.
        int neededWidth = estimateTextWidthPx(text, size) + 28;
        // Height needed is 1.25 times the size. For example, 48 needs 60, so a 48-pixel box moves
        // up by 48/2 - 60/2 = 6 to stay centred.
        int neededHeight = Math.round(size * 1.25F);
        if (neededWidth > width) {
            // Example: a 180-wide box at 475 holding 10 ASCII characters at size 48 needs 278 + 28
            // = 306, so it keeps its centre 565 and becomes 306 wide from 412.
            int centerX = left + width / 2;
            width = Math.min(1125, neededWidth);
            left = centerX - width / 2;
        }
        if (neededHeight > height) {
            top = top + height / 2 - neededHeight / 2;
        } else {
            neededHeight = height;
        }
        addPsdView(layout, view, width, neededHeight, left, top);
        return view;
    }

    // Sizes and positions are given in design pixels, a third of a layout unit.
    private void addPsdView(FrameLayout layout, View view, int width, int height, int left, int top) {
        // Example: a width of 1125 becomes s(375), the full design width, and gravity 51 is
        // TOP|LEFT.
        layout.addView(view,
                LayoutHelper.createFrame(s(width / 3.0F), s(height / 3.0F), 51, s(left / 3.0F), s(top / 3.0F),
                        0.0F, 0.0F));
    }

    /**
     * Receiver row in the 375-unit detail list, 57 units tall inside the 61-unit slot that
     * buildDetailPage gives each row.
     */
    private void addReceiveRow(Context context, FrameLayout layout, String name, String time, String amountText,
            int top) {
        FrameLayout row = new FrameLayout(context);
        layout.addView(row, LayoutHelper.createFrame(s(257), s(57), 51, s(25), s(top), 0.0F, 0.0F));
        row.addView(cutImage(context, R.drawable.im_red_detail_row, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1.0F));
        addTo(row, text(context, name, 12, -16777216, true), 120, 20, 12, 6);
        addTo(row, text(context, time, 9, -13421773, true), 150, 16, 12, 29);
        TextView amountView = text(context, amountText, 12, -16777216, true);
        amountView.setGravity(21);
        addTo(row, amountView, 90, 24, 156, 15);
    }

    private void addRedBack(Context context) {
        ImageView view = addImage(root, context, R.drawable.im_red_back_arrow, 18, 23, 21, 43,
                ImageView.ScaleType.FIT_CENTER);
        view.setClickable(true);
        view.setOnClickListener(v -> finishFragment());
    }

    private EditText addSendEditText(Context context, FrameLayout layout, String hint, int left, int top, int width,
            int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 12, inputType, gravity);
        addTo(layout, input, width, height, left, top);
        return input;
    }

    private void addSeparator(FrameLayout layout, int top, int color) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(color);
        addView(layout, view, 375, 1, 0, top);
    }

    /**
     * Same placement as addView: 375-unit coordinates scaled by s() with gravity 51 (TOP|LEFT).
     */
    private void addTo(FrameLayout layout, View view, int width, int height, int left, int top) {
        layout.addView(view, LayoutHelper.createFrame(s(width), s(height), 51, s(left), s(top), 0.0F, 0.0F));
    }

    private void addView(FrameLayout layout, View view, int width, int height, int left, int top) {
        layout.addView(view, LayoutHelper.createFrame(s(width), s(height), 51, s(left), s(top), 0.0F, 0.0F));
    }

    /**
     * Replaces one record list from a server payload and marks it loaded and not failed. This
     * happens even when data is null, in which case the total falls back and the count is 0.
     */
    private void applyRedPacketRecords(JSONObject data, boolean received) {
        java.util.List<RedPacketRecord> records = received ? receivedRecords : sentRecords;
        records.clear();
        String countKey = He4c3443d._se_v1("").intern();
        String totalAmountKey = He4c3443d._se_v1("").intern();
        String totalKey = He4c3443d._se_v1("").intern();
        String totalFallback = He4c3443d._se_v1("").intern();
        if (received) {
            receivedRecordsLoaded = true;
            receivedRecordsFailed = false;
            // The total prefers a ready display string. Otherwise the raw amount, or the fallback,
            // is formatted by displayAmount.
            receivedRecordTotal = opt(data, totalKey, displayAmount(opt(data, totalAmountKey, totalFallback)));
            receivedRecordCount = data != null ? data.optInt(countKey, 0) : 0;
        } else {
            sentRecordsLoaded = true;
            sentRecordsFailed = false;
            sentRecordTotal = opt(data, totalKey, displayAmount(opt(data, totalAmountKey, totalFallback)));
            sentRecordCount = data != null ? data.optInt(countKey, 0) : 0;
        }
        JSONArray items = data != null ? data.optJSONArray(He4c3443d._se_v1("").intern()) : null;
        // Without an item array the list stays empty but still counts as loaded, so the page shows
        // the empty text rather than a loading one.
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not objects are skipped without stopping the loop.
            if (item == null) {
                continue;
            }
            RedPacketRecord record = new RedPacketRecord();
            record.senderUserId = item.optLong(He4c3443d._se_v1("").intern(), 0L);
            String fallbackName = received ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
            record.name = opt(item, He4c3443d._se_v1("").intern(), fallbackName);
            record.time = opt(item, He4c3443d._se_v1("").intern(), "");
            String fallbackAmount = displayAmount(opt(item, He4c3443d._se_v1("").intern(), totalFallback));
            record.amountDisplay = opt(item, He4c3443d._se_v1("").intern(), fallbackAmount);
            records.add(record);
        }
    }

    /**
     * Sets the member-group greeting hint and clears the preset text the first time the field
     * gains focus. The flag stops later focus changes from wiping what the user typed.
     */
    private void bindMemberGroupPresetClearing() {
        final EditText input = greetingInput;
        if (input == null) {
            return;
        }
        input.setHint(He4c3443d._se_v1("").intern());
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus || memberGroupGreetingPresetCleared) {
                return;
            }
            memberGroupGreetingPresetCleared = true;
            input.setText("");
        });
    }

    /**
     * Moves chosen slices of member-group state 2 to new design-pixel bounds. Text and image
     * slices are matched by index separately, and every slice not listed keeps its layout.
     */
    private void adjustMemberGroupRedPacketSpacing(java.util.List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int left = slice.leftPx;
            int top = slice.topPx;
            int w = slice.widthPx;
            int h = slice.heightPx;
            if (slice.text) {
                if (slice.index == 2) {
                    left = 423;
                    top = 1235;
                    w = 280;
                    h = 54;
                } else if (slice.index == 3) {
                    top = 1800;
                } else if (slice.index == 12) {
                    left = 491;
                } else {
                    // continue skips setLayoutParams, so unlisted text slices are not touched.
                    continue;
                }
            } else {
                switch (slice.index) {
                    case 1:
                        left = 375;
                        top = 1212;
                        w = 375;
                        h = 108;
                        break;
                    case 2:
                        top = 818;
                        h = 116;
                        break;
                    case 3:
                        top = 699;
                        break;
                    case 4:
                        left = 154;
                        top = 690;
                        w = 52;
                        h = 64;
                        break;
                    case 5:
                        top = 664;
                        h = 116;
                        break;
                    case 7:
                        top = 470;
                        h = 116;
                        break;
                    case 11:
                        h = 1694;
                        break;
                    default:
                        continue;
                }
            }
            // Bounds are design pixels divided by 3, the same conversion addPsdView uses.
            slice.view.setLayoutParams(LayoutHelper.createFrame(
                    s(w / 3f),
                    s(h / 3f),
                    Gravity.TOP | Gravity.LEFT,
                    s(left / 3f),
                    s(top / 3f),
                    0,
                    0));
        }
    }

    /**
     * Steps through modes 0 to 6 and wraps. From 6 it goes to 0, and from any higher mode it lands
     * on (mode + 1) % 7; for example 20 gives 0.
     */
    private void advance(Context context) {
        mode = (mode + 1) % 7;
        rebuild(context);
    }

    /**
     * Keeps the fields in step with typing. The watchers are attached to the fresh views after
     * each build, and the final updateSendInputsFromState fills those views from the fields.
     */
    private void bindSendInputs() {
        if (amountInput != null) {
            amountInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Refreshes the large amount preview on every change.
                    amount = editable == null ? "" : editable.toString().trim();
                    updateSendAmountText();
                }
            });
        }
        if (countInput != null) {
            countInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (isMemberGroupRedPacketSendMode()) {
                        memberGroupCountText = editable == null ? "" : editable.toString();
                    }
                    try {
                        // Any text that is not an integer, including an empty field, sets count to
                        // 0.
                        count = Integer.parseInt(editable == null ? "" : editable.toString().trim());
                    } catch (Exception ignored) {
                        count = 0;
                    }
                }
            });
        }
        if (greetingInput != null) {
            greetingInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Unlike syncSendInputs, this keeps the full trimmed text with no 10-character
                    // cap and no default greeting.
                    greeting = editable == null ? "" : editable.toString().trim();
                }
            });
        }
        updateSendInputsFromState();
    }

    /**
     * Base class that lets the anonymous watchers implement only afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * One claimant row of the packet detail, built by applyRedPacket from the receiver array.
     */
    private static class RedPacketReceiver {
        String name;
        String time;
        String amountDisplay;
        String displayUid;
        boolean bestLuck;
    }

    /**
     * Makes every visible slice with the given index clickable. Hidden slices are left alone, and
     * a null action gives a click that does nothing.
     */
    private void bindSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.index != index || slice.view.getVisibility() != View.VISIBLE) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(v -> {
                if (action != null) {
                    action.run();
                }
            });
        }
    }

    /**
     * Clamps the estimated width plus padding into [minWidth, maxWidth].
     */
    private int boundedSourceWidth(String text, float textSize, int minWidth, int maxWidth, int padding) {
        return Math.max(minWidth, Math.min(maxWidth, estimateTextWidthPx(text, textSize) + padding));
    }

    /**
     * Chat title bar for the 375-unit pages. Tapping the title advances to the next mode, and the
     * back arrow closes the fragment.
     */
    private void buildChatTop(Context context, String title, String subtitle) {
        View top = new View(context);
        top.setBackgroundColor(0xfff1f1f1);
        addView(root, top, 375, 38, 0, 0);
        View head = new View(context);
        head.setBackgroundColor(Color.WHITE);
        addView(root, head, 375, 55, 0, 38);
        addSeparator(root, 38, 0xff8a8a8a);
        addSeparator(root, 93, 0xff7d7d7d);
        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        TextView titleView = text(context, title, 18, 0xff000000, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setClickable(true);
        titleView.setOnClickListener(v -> advance(context));
        addView(root, titleView, 130, 25, 123, 50);
        TextView subtitleView = text(context, subtitle, 9, 0xff777777, true);
        subtitleView.setGravity(Gravity.CENTER);
        addView(root, subtitleView, 140, 15, 118, 75);
        TextView menu = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
        menu.setGravity(Gravity.CENTER);
        menu.setSingleLine(true);
        addView(root, menu, 48, 28, 317, 56);
    }

    /**
     * Static chat page with a claimed red-packet card and a claim notice row.
     */
    private void buildPsdChatClaimed(Context context) {
        String subtitle = StringDecoder._se_v1("").intern();
        buildPsdChatBase(context, StringDecoder._se_v1("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 362, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 279, 354, 343, 214, Color.WHITE);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 884, 677, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 496, 675, 343, 214, 0xff6fea51);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 979, ImageView.ScaleType.FIT_CENTER);
        addPsdRedCard(context, 255, 1012, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 402, 1031, 403, 1087, 288, 1154, 651, 1171);
        addPsdClaimRow(context, 328, 1227, StringDecoder._se_v1("").intern(), 386, 1240);
    }

    /**
     * Common chat frame for the PSD chat pages. showSmallMenuLeft moves the input bar up to 1545
     * to leave room for the attachment grid; otherwise it sits at 2203.
     */
    private void buildPsdChatBase(Context context, String title, String subtitle, boolean showSmallMenuLeft) {
        root.setBackgroundColor(0xffededed);
        View top = new View(context);
        top.setBackgroundColor(0xfff1f1f1);
        addPsdView(root, top, 1125, 153, 0, 0);
        View head = new View(context);
        head.setBackgroundColor(Color.WHITE);
        addPsdView(root, head, 1125, 169, 0, 153);
        addPsdLine(root, 153, 0xff888888);
        addPsdLine(root, 322, 0xff888888);

        ImageView back = addPsdImage(root, context, R.drawable.im_chat_back_arrow, 48, 63, 57, 219, ImageView.ScaleType.FIT_CENTER);
        back.setOnClickListener(v -> finishFragment());
        addPsdText(root, context, title, 48, 0xff000000, true, 17, 475, 183, 180, 48);
        addPsdText(root, context, subtitle, 36, 0xff777777, true, 17, 468, 244, 190, 39);
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 66, 0xff000000, true, 17, 955, 204, 120, 60);

        addPsdInputBar(context, showSmallMenuLeft ? 1545 : 2203);
    }

    /**
     * Form row on the send page content. Labels starting with a constant prefix get a leading
     * icon, and their text moves from 13 to 39 units.
     */
    private void buildFormRow(Context context, String label, String value, int y, boolean showArrow) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xffffffff, 6, 0xffd9d9d9));
        row.setElevation(px(1));
        addView(content, row, 300, 36, 38, y);
        if (label.startsWith(StringDecoder._se_v1("").intern())) {
            row.addView(cutImage(context, R.drawable.im_red_mode_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(22), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            addTo(row, text(context, label, 13, 0xff000000, true), 120, 24, 39, 6);
        } else {
            addTo(row, text(context, label, 13, 0xff000000, true), 120, 24, 13, 6);
        }
        TextView valueView = text(context, value, 12, 0xff333333, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, valueView, 164, 24, 118, 6);
        if (showArrow) {
            TextView arrow = text(context, StringDecoder._se_v1("").intern(), 14, 0xff000000, true);
            arrow.setGravity(Gravity.CENTER);
            addTo(row, arrow, 24, 24, 269, 6);
        }
    }

    /**
     * Group send form with two tabs. When selected, it shows an extra count row and moves the
     * later rows, amount preview, greeting input and submit button down.
     */
    private void buildGroupSendPage(Context context, boolean selected) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);

        TextView topTitle = topTitle(context, StringDecoder._se_v1("").intern(), 0xffffffff);
        addView(root, topTitle, 130, 32, 123, 39);

        FrameLayout tabs = new FrameLayout(context);
        addView(root, tabs, 184, 28, 96, 92);
        addGroupRedTab(context, tabs, StringDecoder._se_v1("").intern(), 0, selected);
        addGroupRedTab(context, tabs, StringDecoder._se_v1("").intern(), 98, !selected);

        FrameLayout panel = new FrameLayout(context);
        addView(root, panel, 324, 620, 26, 115);
        panel.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 24, true, false);
        if (selected) {
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 84, true, true);
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 150, false, true);
        } else {
            addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 88, false, true);
        }
        addGroupFormRow(context, panel, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), selected ? 207 : 150, false, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xff000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addTo(panel, sendAmountText, 260, 52, 32, selected ? 296 : 246);

        int amountY = selected ? 157 : 95;
        if (selected) {
            countInput = addSendEditText(context, panel, String.valueOf(count), 175, 91, 108, 24, InputType.TYPE_CLASS_NUMBER, 21);
            amountInput = addSendEditText(context, panel, amount, 165, amountY, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 214, 172, 24, InputType.TYPE_CLASS_TEXT, 21);
        } else {
            amountInput = addSendEditText(context, panel, amount, 165, amountY, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 157, 172, 24, InputType.TYPE_CLASS_TEXT, 21);
        }
        bindSendInputs();

        TextView submit = text(context, StringDecoder._se_v1("").intern(), 15, 0xffffffff, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(roundRect(0xffcf0000, 5, 0));
        submit.setClickable(true);
        // selected is passed on as the lucky flag, which chooses the packet type and count rule.
        submit.setOnClickListener(v -> sendRedPacket(context, selected));
        addTo(panel, submit, 118, 32, 103, selected ? 368 : 318);

        TextView hint = text(context, StringDecoder._se_v1("").intern(), 9, 0xff777777, false);
        hint.setGravity(Gravity.CENTER);
        addTo(panel, hint, 230, 22, 47, 543);
    }

    /**
     * Detail page on the 375 grid. includeHeader adds a source line and moves the amount, sender,
     * note and list down by 9 to 14 units.
     */
    private void buildDetailPage(Context context, boolean includeHeader) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(0xffcfcfcf);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, state.greeting, 0xffffff00);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(15.0F));
        addView(root, title, 190, 28, 92, 43);
        title.setOnClickListener(v -> advance(context));
        TextView headerButton = redHeaderButton(context, StringDecoder._se_v1("").intern());
        headerButton.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, headerButton, 57, 24, 310, 42);

        FrameLayout panel = new FrameLayout(context);
        root.addView(panel, LayoutHelper.createFrame(s(307), s(579), Gravity.TOP | Gravity.LEFT, s(34), s(115), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        if (includeHeader) {
            // The source line names the peer only when groupId is set.
            String source = new StringBuilder(StringDecoder._se_v1("").intern()).append(TextUtils.isEmpty(groupId) ? StringDecoder._se_v1("").intern() : peerName + StringDecoder._se_v1("").intern()).toString();
            TextView sourceText = text(context, source, 14, 0xff000000, true);
            sourceText.setGravity(Gravity.CENTER);
            addTo(panel, sourceText, 230, 24, 38, 45);
        }

        TextView amountView = text(context, state.displayClaimAmount(), 28, 0xff000000, true);
        amountView.setGravity(Gravity.CENTER);
        addTo(panel, amountView, 220, 44, 43, includeHeader ? 84 : 70);

        TextView senderName = text(context, state.senderName + StringDecoder._se_v1("").intern(), 12, 0xff000000, true);
        senderName.setGravity(Gravity.CENTER);
        addTo(panel, senderName, 210, 22, 48, includeHeader ? 137 : 126);

        TextView note = text(context, state.claimStatusText(), 11, 0xff777777, true);
        note.setGravity(Gravity.CENTER);
        addTo(panel, note, 210, 20, 48, includeHeader ? 166 : 155);

        List<RedPacketReceiver> receivers = state.receivers;
        int listTop = includeHeader ? 222 : 213;
        // An empty list shows a note, but the scroll view is still added with a one-row content
        // area.
        if (receivers.isEmpty()) {
            TextView emptyNote = text(context, state.emptyReceiversText(), 12, 0xff777777, false);
            emptyNote.setGravity(Gravity.CENTER);
            addTo(panel, emptyNote, 257, 30, 25, listTop);
        }

        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout list = new FrameLayout(context);
        // Content height is 61 units per receiver, at least one row; for example 3 receivers give
        // 183 units.
        scrollView.addView(list, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 61), Gravity.TOP));
        // The first clip matches the 307 by 300 frame. RedPacketDetailScrollView replaces it with
        // its measured size in onSizeChanged.
        scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(307)), AndroidUtilities.dp(s(300))));
        addTo(panel, scrollView, 307, 300, 0, listTop);

        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addReceiveRow(context, list, receiver.name, receiver.time, receiver.amountDisplay, i * 61);
        }
        // Kept so refreshRedPacketDetail can read and restore its scroll position across the next
        // rebuild.
        detailScroll = scrollView;
    }

    /**
     * Chat mock-up with a translucent shade and an open card. The shade and card are added after
     * the chat and input bar, so they draw on top and the card takes the taps.
     */
    private void buildOpenPacketPage(Context context) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(Color.WHITE);
        buildChatTop(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());

        FrameLayout chat = new FrameLayout(context);
        chat.setBackgroundColor(0xffededed);
        // The chat area runs from the 93-unit header down to the top of the 79-unit input bar,
        // which sits above the navigation inset.
        root.addView(chat, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(93), 0, s(safeBottomDp() + 79)));
        addChatPreview(context, chat);
        buildInputBar(context);

        View shade = new View(context);
        shade.setBackgroundColor(0x22FFFFFF);
        root.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        root.addView(card, LayoutHelper.createFrame(s(304), s(379), Gravity.TOP | Gravity.LEFT, s(36), s(145), 0, 0));
        card.addView(cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        TextView cardTitle = text(context, StringDecoder._se_v1("").intern(), 19, 0xffffe24b, true);
        cardTitle.setGravity(Gravity.CENTER);
        addTo(card, cardTitle, 240, 30, 32, 25);
        TextView greet = text(context, redPacketCardGreeting(state.greeting), 15, 0xffffe24b, true);
        greet.setGravity(Gravity.CENTER);
        addTo(card, greet, 240, 24, 32, 79);

        TextView who = text(context, state.senderName + StringDecoder._se_v1("").intern(), 13, 0xff4b2b24, true);
        who.setGravity(Gravity.CENTER);
        addTo(card, who, 220, 24, 42, 124);

        TextView open = text(context, StringDecoder._se_v1("").intern(), 32, 0xff4b2b24, true);
        open.setGravity(Gravity.CENTER);
        open.setClickable(true);
        // Opening claims the packet and then shows mode 3, the single detail.
        open.setOnClickListener(v -> openRedPacket(context, 3));
        open.setBackground(roundRect(0xffffd447, 40, 0));
        addTo(card, open, 72, 72, 116, 201);
    }

    /**
     * Input bar pinned to the bottom, lifted by the navigation bar height from safeBottomDp.
     */
    private void buildInputBar(Context context) {
        FrameLayout inputBar = new FrameLayout(context);
        inputBar.setClipChildren(false);
        root.addView(inputBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(79), Gravity.BOTTOM, 0, 0, 0, s(safeBottomDp())));
        inputBar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        inputBar.addView(cutImage(context, R.drawable.im_chat_mic_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(16), 0, 0, 0));

        FrameLayout inputBox = new FrameLayout(context);
        inputBar.addView(inputBox, LayoutHelper.createFrame(s(212), s(34), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(62), 0, 0, 0));
        inputBox.addView(cutImage(context, R.drawable.im_chat_input_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        inputBar.addView(cutImage(context, R.drawable.im_chat_emoji_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(286), 0, 0, 0));
        inputBar.addView(cutImage(context, R.drawable.im_chat_plus_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(7), 0));
    }

    /**
     * Member-group page built from rendered slices. In the static QA preview the given slice state
     * is shown as is, with two slices hidden in state 1 and the back action on slice 13 or 12.
     * Otherwise slice state 2 is the base and the editable form is layered over it, with
     * sliceState as the first tab.
     */
    private void buildMemberGroupRedPacketSliceState(Context context, int sliceState) {
        root.setBackgroundColor(0xfff2f2f2);
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, sliceState);
            if (sliceState == 1) {
                for (GatSliceStateRenderer.RenderedSlice slice : slices) {
                    if ((!slice.text && slice.index == 1) || (slice.text && slice.matches(783, 625, 163, 35))) slice.view.setVisibility(View.GONE);
                }
            }
            bindSlice(slices, sliceState == 1 ? 13 : 12, this::finishFragment);
            return;
        }
        // Outside the read-only preview the editable form state is drawn instead
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, 2);
        prepareMemberGroupRedPacketForm(context, slices, sliceState);
        bindSlice(slices, 12, this::finishFragment);
        // Slice 1 sends, and the lucky flag is true only in mode 7.
        bindSlice(slices, 1, () -> sendRedPacket(context, mode == 7));
    }

    private class DashedDividerView extends View {
        private final Paint paint = new Paint(1);

        DashedDividerView(Context context) {
            super(context);
            paint.setColor(-7829368);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, GatRedPacketActivity.this.px(1)));
            // Dashes of 4 px with 3 px gaps, both in scaled dp.
            float[] intervals = {GatRedPacketActivity.this.px(4), GatRedPacketActivity.this.px(3)};
            paint.setPathEffect(new DashPathEffect(intervals, 0.0F));
            // software layer so the dash path effect is drawn
            setLayerType(1, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0.0F, getHeight() / 2.0F, getWidth(), getHeight() / 2.0F, paint);
        }
    }

    /**
     * PSD detail page. Type 0 uses the single layout and returns; types 1 and 2 share the group
     * layout below.
     */
    private void buildPsdDetail(Context context, int detailType) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(-3158065);
        addPsdHeader(context, state.greeting, -256, StringDecoder.decodeString("").intern());
        if (detailType == 0) {
            buildPsdSingleDetail(context, state);
            return;
        }
        root.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(302), -1.0F, 51, s(36.333332F), s(113.333336F), 0.0F, s(24)));
        String senderTitle = TextUtils.isEmpty(groupId) ? StringDecoder.decodeString("").intern()
                : peerName + StringDecoder.decodeString("").intern();
        TextView titleView = psdFixedText(context,
                StringDecoder.decodeString("").intern() + senderTitle, 42.0F,
                -16777216, true, 17);
        addPsdView(root, titleView, 700, 66, 212, 510);
        TextView amountView = psdFixedText(context, state.displayClaimAmount(), 108.0F, -16777216, true, 17);
        addPsdView(root, amountView, 750, 138, 188, 620);
        // Exclusive packets add a target line and push the sender down 36 and the status 30 design
        // pixels.
        if (state.exclusive) {
            String exclusiveText = StringDecoder.decodeString("").intern()
                    + (TextUtils.isEmpty(state.targetName) ? StringDecoder.decodeString("").intern() : state.targetName);
            TextView exclusiveView = psdFixedText(context, exclusiveText, 36.0F, -16777216, true, 17);
            exclusiveView.setContentDescription(exclusiveText);
            addPsdView(root, exclusiveView, 780, 42, 172, 762);
        }
        TextView senderView = psdFixedText(context,
                state.senderName + StringDecoder.decodeString("").intern(), 42.0F, -16777216, true,
                17);
        int senderTop = state.exclusive ? 846 : 810;
        addPsdView(root, senderView, 780, 48, 172, senderTop);
        TextView statusView = psdFixedText(context, state.claimStatusText(), 39.0F, -10066330, true, 17);
        addPsdView(root, statusView, 650, 60, 238, state.exclusive ? 940 : 910);
        TextView progressView = psdFixedText(context,
                state.progressText() + StringDecoder.decodeString("").intern() + state.amountDisplay,
                33.0F, -10066330, false, 17);
        addPsdView(root, progressView, 765, 54, 180, 1010);
        List<RedPacketReceiver> receivers = state.receivers;
        if (receivers.isEmpty()) {
            TextView emptyView = psdFixedText(context, state.emptyReceiversText(), 36.0F, -10066330, false, 17);
            addPsdView(root, emptyView, 765, 90, 180, 1100);
        }
        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout listLayout = new FrameLayout(context);
        // List height is 164 design pixels per receiver, at least one row.
        scrollView.addView(listLayout, LayoutHelper.createScroll(-1, s(Math.max(1, receivers.size()) * 164 / 3.0F), 48));
        root.addView(scrollView, LayoutHelper.createFrame(s(255), -1.0F, 51, s(60), s(366.66666F), 0.0F, s(76)));
        for (int index = 0; index < receivers.size(); index++) {
            RedPacketReceiver receiver = receivers.get(index);
            addPsdDetailRow(listLayout, context, receiver.name, receiver.time, receiver.amountDisplay, receiver.bestLuck, 0,
                    index * 164);
        }
        detailScroll = scrollView;
    }

    /**
     * Chat page with the attachment grid open. withClaimRow shows a claimed card and notice;
     * otherwise an unclaimed card and an extra avatar.
     */
    private void buildPsdMorePanel(Context context, boolean withClaimRow) {
        buildPsdChatBase(context,
                withClaimRow ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true);
        if (withClaimRow) {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 212, 212, 46, 395,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, -1);
            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 206, 215, 903, 704,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdRedCard(context, 377, 706,
                    StringDecoder.decodeString("").intern(),
                    StringDecoder.decodeString("").intern(), 524, 727, 524, 783, 410, 848, 773, 865);
            addPsdClaimRow(context, 463, 931,
                    StringDecoder.decodeString("").intern(), 522, 944);
        } else {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, -1);
            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704,
                    ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 504, 702, 343, 214, -9442735);
            addPsdRedCard(context, 287, 1012,
                    StringDecoder.decodeString("").intern(), null, 434,
                    1053, 0, 0, 320, 1154, 687, 1167);
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006,
                    ImageView.ScaleType.FIT_CENTER);
        }
        addPsdMoreGrid(context);
    }

    /**
     * Chat page under a translucent overlay with the open panel. alternateStyle shows the disabled
     * panel with a close button instead of the open button.
     */
    private void buildPsdOpenPacket(Context context, boolean alternateStyle) {
        String subtitle = StringDecoder.decodeString("").intern();
        buildPsdChatBase(context, StringDecoder.decodeString("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 287, 381, 343, 214, -1);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 504, 702, 343, 214, -9442735);
        addPsdRedCard(context, 287, 1012,
                StringDecoder.decodeString("").intern(), null, 434, 1053, 0,
                0, 320, 1154, 687, 1167);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);
        // translucent overlay behind the open-packet panel
        View overlay = new View(context);
        overlay.setBackgroundColor(1728053247);
        root.addView(overlay, LayoutHelper.createFrame(-1, -1.0F));
        // Opening leads to detail mode 27 for a personal packet or 29 when groupId is set. Closing
        // loads the detail and shows mode 28.
        addOpenPacketPanel(root, context, alternateStyle, 118, 615,
                v -> openRedPacket(context, TextUtils.isEmpty(groupId) ? 27 : 29),
                v -> loadRedPacketDetail(context, 28));
    }

    /**
     * Record page for one direction. It draws the header, tabs, the current user's avatar, totals
     * and list, then starts the load at the end, so the first visit shows the loading texts.
     */
    private void buildPsdRecord(Context context, boolean received) {
        Theme.createCommonResources(context);
        root.setBackgroundColor(-3158065);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_record_panel, 906, 1470, 109, 340, ImageView.ScaleType.FIT_XY);
        addPsdRecordTab(context, StringDecoder.decodeString("").intern(), received, 175, 410);
        addPsdRecordTab(context, StringDecoder.decodeString("").intern(), !received, 715, 410);
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User cachedUser = MessagesController.getInstance(currentAccount).getUser(Long.valueOf(clientUserId));
        // Falls back to UserConfig's current user when the user is not in the MessagesController
        // cache.
        TLRPC.User user = cachedUser == null ? UserConfig.getInstance(currentAccount).getCurrentUser() : cachedUser;
        String userName = user == null ? StringDecoder.decodeString("").intern() : UserObject.getUserName(user);
        addPsdView(root, recordAvatar(context, user, clientUserId, userName, 168), 168, 168, 478, 548);
        TextView nameView = psdFixedText(context,
                userName + (received ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern()), 42.0F, -16777216, true, 17);
        addPsdView(root, nameView, 765, 60, 180, 750);
        TextView totalView = psdFixedText(context, recordTotal(received), 102.0F, -16777216, true, 17);
        addPsdView(root, totalView, 765, 126, 180, 838);
        // The count line shows the count once loaded, a failure text once failed, and a loading
        // text otherwise.
        TextView countView = psdFixedText(context,
                recordsLoaded(received)
                        ? (received ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern()) + recordCount(received)
                        + StringDecoder.decodeString("").intern()
                        : recordsFailed(received) ? StringDecoder.decodeString("").intern()
                        : StringDecoder.decodeString("").intern(), 39.0F, -10066330, true, 17);
        addPsdView(root, countView, 765, 54, 180, 983);
        addPsdImage(root, context, R.drawable.im_red_record_list, 770, 560, 176, 1100, ImageView.ScaleType.FIT_XY);
        List<RedPacketRecord> records = recordsFor(received);
        if (records.isEmpty()) {
            TextView emptyView = psdFixedText(context,
                    recordsLoaded(received) ? StringDecoder.decodeString("").intern()
                            : recordsFailed(received)
                            ? StringDecoder.decodeString("").intern()
                            : StringDecoder.decodeString("").intern(), 39.0F,
                    -10066330, false, 17);
            addPsdView(root, emptyView, 690, 90, 215, 1305);
            if (recordsFailed(received)) {
                // tap to retry loading
                emptyView.setOnClickListener(v -> {
                    if (received) {
                        receivedRecordsFailed = false;
                    } else {
                        sentRecordsFailed = false;
                    }
                    rebuild(context);
                });
            }
        } else {
            ScrollView scrollView = new ScrollView(context);
            FrameLayout listLayout = new FrameLayout(context);
            // 158 design pixels per record, the same step the rows and dividers use below.
            scrollView.addView(listLayout, LayoutHelper.createScroll(-1, s(records.size() * 158 / 3.0F), 48));
            scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(251.33333F)), AndroidUtilities.dp(s(180))));
            addPsdView(root, scrollView, 754, 540, 184, 1108);
            for (int index = 0; index < records.size(); index++) {
                addPsdRecordRow(listLayout, context, records.get(index), received, index * 158);
                // Dividers go only between rows, 2 pixels above the start of each following row.
                if (index < records.size() - 1) {
                    addPsdView(listLayout, new DashedDividerView(context), 724, 3, 15, (index + 1) * 158 - 2);
                }
            }
        }
        // This call is harmless on every build. loadRedPacketRecords returns while loading or once
        // the list has loaded or failed, so the rebuild after its result does not start another
        // request.
        loadRedPacketRecords(context, received);
    }

    /**
     * Mode 20 and any value without its own branch fall through to the personal send form.
     */
    private void buildPsdRedPacketPage(Context context) {
        int mode = this.mode;
        if (mode == 21) {
            buildPsdSendGroup(context);
        } else if (mode == 22) {
            buildPsdChatClaimed(context);
        } else if (mode == 23) {
            buildPsdMorePanel(context, false);
        } else if (mode == 24) {
            buildPsdMorePanel(context, true);
        } else if (mode == 25) {
            buildPsdOpenPacket(context, false);
        } else if (mode == 26) {
            buildPsdOpenPacket(context, true);
        } else if (mode == 27) {
            buildPsdDetail(context, 0);
        } else if (mode == 28) {
            buildPsdDetail(context, 1);
        } else if (mode == 29) {
            buildPsdDetail(context, 2);
        } else if (mode == 30) {
            buildPsdRecord(context, true);
        } else if (mode == 31) {
            buildPsdRecord(context, false);
        } else {
            buildPsdSendPersonal(context);
        }
    }

    /**
     * Group send form in design pixels. The count field is numeric (InputType 2), the amount
     * numeric with decimals (8194 = 2 | 8192), and the greeting plain text (1).
     */
    private void buildPsdSendGroup(Context context) {
        root.setBackgroundColor(-855310);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPill(root, 402, 380, 263, 72, 36, -1, -2697514);
        addPsdText(root, context, StringDecoder.decodeString("").intern(), 36.0F, -13421773,
                true, 17, 444, 399, 178, 34);
        String countHint = StringDecoder.decodeString("").intern();
        addPsdInputRow(root, context, 106, 545, StringDecoder.decodeString("").intern(), countHint, true);
        addPsdInputRow(root, context, 106, 784, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true, false);
        addPsdText(root, context, StringDecoder.decodeString("").intern(), 48.0F, -1, true, 17, 145, 805, 75, 75)
                .setBackground(roundRect(-18432, 4, 0));
        addPsdInputRow(root, context, 106, 963, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), false, false);
        countInput = addPsdEditText(root, context, String.valueOf(count), 735, 583, 210, 62, 2, 21);
        countInput.setHint(StringDecoder.decodeString("").intern());
        configureAmountInput(amountInput = addPsdEditText(root, context, amount, 680, 822, 260, 62, 8194, 21));
        greetingInput = addPsdEditText(root, context, greeting, 534, 1001, 430, 62, 1, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120.0F, -16777216, true, 17, 345, 1172,
                435, 116);
        bindSendInputs();
        // Submits with the lucky flag set, so the count the user entered is sent.
        addPsdSendButton(root, context, StringDecoder.decodeString("").intern(), 367, 1427)
                .setOnClickListener(v -> sendRedPacket(context, true));
    }

    /**
     * Personal send form. Like the group form but with a peer pill and no count field, and it
     * submits with the lucky flag false, so the count sent is 1.
     */
    private void buildPsdSendPersonal(Context context) {
        root.setBackgroundColor(-855310);
        String headerAction = StringDecoder.decodeString("").intern();
        addPsdHeader(context, StringDecoder.decodeString("").intern(), -1, headerAction);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPeerTargetPill(context);
        addPsdInputRow(root, context, 106, 545, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), true, false);
        addPsdInputRow(root, context, 106, 724, StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(), false, false);
        configureAmountInput(amountInput = addPsdEditText(root, context, amount, 680, 583, 260, 62, 8194, 21));
        greetingInput = addPsdEditText(root, context, greeting, 444, 762, 520, 62, 1, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120.0F, -16777216, true, 17, 345, 933, 435,
                116);
        bindSendInputs();
        addPsdSendButton(root, context, StringDecoder.decodeString("").intern(), 367, 1211)
                .setOnClickListener(v -> sendRedPacket(context, false));
    }

    /**
     * Single detail: only the first receiver row is drawn, or the empty note when there is no
     * receiver.
     */
    private void buildPsdSingleDetail(Context context, RedPacketState state) {
        addPsdImage(root, context, R.drawable.im_red_detail_panel, 906, 1450, 109, 340, ImageView.ScaleType.FIT_XY);
        TextView amountView = psdFixedText(context, state.displayClaimAmount(), 108.0F, -16777216, true, 17);
        addPsdView(root, amountView, 750, 138, 188, 570);
        TextView senderView = psdFixedText(context,
                state.senderName + StringDecoder.decodeString("").intern(), 42.0F, -16777216, true,
                17);
        addPsdView(root, senderView, 780, 48, 172, 776);
        TextView statusView = psdFixedText(context, state.claimStatusText(), 39.0F, -10066330, true, 17);
        addPsdView(root, statusView, 650, 60, 238, 884);
        List<RedPacketReceiver> receivers = state.receivers;
        if (!receivers.isEmpty()) {
            RedPacketReceiver receiver = receivers.get(0);
            addPsdDetailRow(root, context, receiver.name, receiver.time, receiver.amountDisplay, false, 180, 1030);
        } else {
            TextView emptyView = psdFixedText(context, state.emptyReceiversText(), 36.0F, -10066330, false, 17);
            addPsdView(root, emptyView, 765, 90, 180, 1030);
        }
    }

    /**
     * Modes that use group behaviour. Together with the checks below, these groups decide config
     * loading, recovery, polling and count rules, so a new mode must be added to each group that
     * applies.
     */
    private boolean isGroupSendMode() {
        return mode == 1 || mode == 7 || mode == 8 || mode == 21;
    }

    /**
     * Modes 7 and 8 are the member-group forms. They keep the raw count text and skip the default
     * greeting.
     */
    private boolean isMemberGroupRedPacketSendMode() {
        return mode == 7 || mode == 8;
    }

    /**
     * Send modes get funds recovery, the config request and recovery on resume.
     */
    private boolean isSendMode() {
        return mode == 0 || mode == 1 || mode == 7 || mode == 8 || mode == 20 || mode == 21;
    }

    /**
     * Detail modes are the ones the 30-second poll refreshes.
     */
    private boolean isDetailMode() {
        return mode == 3 || mode == 4 || mode == 27 || mode == 28 || mode == 29;
    }

    /**
     * Modes whose config request asks for the lucky packet type.
     */
    private boolean currentModeIsLuckyByDefault() {
        return mode == 1 || mode == 7 || mode == 21;
    }

    /**
     * Three packet types: the first for the lucky flag or modes 21 and 1, the second for
     * member-group modes 7 and 8, the third for every other mode.
     */
    private String currentPacketType(boolean defaultLucky) {
        if (defaultLucky || mode == 21 || mode == 1) {
            return StringDecoder._se_v1("").intern();
        } else if (mode == 7 || mode == 8) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Examples: mode 8 sends 1. Mode 1 with count 0 sends 0, which sendRedPacket rejects. Mode 7
     * reaches its own branch only when the flag is false, and then sends at least 1. Personal
     * modes send 1.
     */
    private int normalizeCountForSubmit(boolean luckyByDefault) {
        if (mode == 8) {
            return 1;
        }
        if (luckyByDefault || mode == 21 || mode == 1) {
            return count <= 0 ? 0 : count;
        }
        if (mode == 7) {
            return Math.max(1, count);
        }
        return 1;
    }

    /**
     * Removes two constant substrings and surrounding blanks; null gives an empty string.
     */
    private String normalizeAmountText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
    }

    /**
     * Returns the amount formatted with Locale.US for the request, or null when it is empty, not a
     * number or not positive. Locale.US keeps a dot as the decimal separator whatever the device
     * locale.
     */
    private String normalizeAmountForSubmit() {
        String normalized = normalizeAmountText(amount);
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        try {
            double value = Double.parseDouble(normalized);
            if (value <= 0) {
                return null;
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the default state on first use, so builders never receive a null packet.
     */
    private RedPacketState currentRedPacket() {
        if (redPacket == null) {
            redPacket = RedPacketState.defaultState();
        }
        return redPacket;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Prefixes the amount formatted with Locale.US. Empty input gives a placeholder, and input
     * that does not parse is shown unformatted after the prefix.
     */
    private String displayAmount(String value) {
        String prefix = StringDecoder._se_v1("").intern();
        String normalized = normalizeAmountText(value);
        if (TextUtils.isEmpty(normalized)) {
            return StringDecoder._se_v1("").intern();
        }
        try {
            return prefix + String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(normalized));
        } catch (Exception e) {
            return prefix + normalized;
        }
    }

    /**
     * Returns the first argument that is not blank, trimmed. A null array or no such argument
     * gives an empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Personal or lucky send page on the 375 grid, inside a scroll view below the 92-unit header.
     * When packet is set it adds a count row and moves the amount and greeting rows down by 61.
     */
    private void buildSendPage(final Context context, boolean packet) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        ImageView top = cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY);
        root.addView(top, LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0f, 0f, 0f));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder._se_v1("").intern(), 0xffffffff);
        addView(root, title, 130, 32, 123, 39);
        title.setOnClickListener(v -> advance(context));
        TextView plan = redHeaderButton(context, StringDecoder._se_v1("").intern());
        plan.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, plan, 57, 24, 310, 42);

        ScrollView rootScroll = new ScrollView(context);
        rootScroll.setFillViewport(false);
        rootScroll.setVerticalScrollBarEnabled(false);
        root.addView(rootScroll, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP, 0f, s(92), 0f, 0f));
        content = new FrameLayout(context);
        rootScroll.addView(content, LayoutHelper.createScroll(FrameLayout.LayoutParams.MATCH_PARENT, s(690), Gravity.TOP));

        ImageView sendPanel = cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY);
        content.addView(sendPanel, LayoutHelper.createFrame(s(324), s(615), Gravity.TOP | Gravity.LEFT, s(26), s(0), 0f, 0f));
        TextView name = text(context, StringDecoder._se_v1("").intern() + peerName, 12, 0xff333333, true);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, name, 160, 20, 108, 17);

        int row = 56;
        if (packet) {
            buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), 56, true);
            // The amount and greeting rows follow 48 units apart after the optional count row.
            row = 56 + 61;
        }
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), row, false);
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), row + 48, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xff000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addView(content, sendAmountText, 260, 52, 58, packet ? 191 : 153);

        if (packet) {
            countInput = addSendEditText(context, content, String.valueOf(count), 185, 62, 100, 24, InputType.TYPE_CLASS_NUMBER, 21);
        }
        // row + 6 and row + 54 line the inputs up with the amount and greeting rows above.
        amountInput = addSendEditText(context, content, amount, 182, row + 6, 105, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addSendEditText(context, content, greeting, 155, row + 54, 128, 24, InputType.TYPE_CLASS_TEXT, 21);
        bindSendInputs();

        TextView send = text(context, packet ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, 0xffffffff, true);
        send.setGravity(Gravity.CENTER);
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, packet));
        send.setBackground(roundRect(0xffcf0000, 4, 0));
        addView(content, send, 118, 32, 129, packet ? 254 : 217);
    }

    /**
     * Sets only the hint; the caller chooses the input type.
     */
    private void configureAmountInput(EditText input) {
        if (input == null) {
            return;
        }
        input.setHint(StringDecoder._se_v1("").intern());
    }

    /**
     * Estimates width without measuring: 0.58 of the size per ASCII character and 0.98 per other
     * character. Example: 4 ASCII characters at 48 give 111.36, rounded to 111.
     */
    private int estimateTextWidthPx(String text, float textSizePx) {
        if (text == null) {
            return 0;
        }
        float width = 0f;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += ch <= 127 ? textSizePx * 0.58f : textSizePx * 0.98f;
        }
        return Math.round(width);
    }

    /**
     * Trims and keeps at most 10 characters.
     */
    private String normalizeGreetingInput(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim();
        return result.length() > 10 ? result.substring(0, 10) : result;
    }

    /**
     * Handles both direct payment results and recovered payments. submitting is cleared first, so
     * the form is usable again whatever the outcome. Results are dropped when the fragment is
     * finished or detached, or when another account is now selected.
     */
    private void handleRedPacketResult(final Context context, JSONObject response, String error) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (response != null) {
            applyRedPacket(response);
            // The delegate is cleared before it is called, so a second result cannot call it
            // again.
            if (redPacketCompletionDelegate != null) {
                RedPacketState packet = currentRedPacket();
                RedPacketCompletionDelegate delegate = redPacketCompletionDelegate;
                redPacketCompletionDelegate = null;
                delegate.onRedPacketSent(packet.redPacketId, packet.amount, packet.amountDisplay, packet.greeting,
                        peerId, peerName, packet.time, packet.status);
                finishFragment();
                return;
            }
            // Without a delegate the sent packet is shown: PSD modes go to 25, all others to 2.
            mode = mode >= 20 ? 25 : 2;
            rebuild(context);
            return;
        }
        // A password setup error offers the security screen instead of the generic error dialog.
        if (isPaymentPasswordSetupRequired(error)) {
            showPaymentPasswordSetupDialog(error);
            return;
        }
        showModal(StringDecoder._se_v1("").intern(), error == null ? StringDecoder._se_v1("").intern() : error);
    }

    // Hides the static image and text slices of the member group send layout, matched by their bounds.
    private void hideMemberGroupRedPacketStaticFields(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (!slice.text && (slice.matches(650, 349, 247, 76) || slice.matches(212, 341, 237, 76)
                    || slice.matches(764, 417, 34, 29) || slice.matches(875, 501, 48, 59)) || slice.text
                    && (slice.matches(385, 1103, 315, 94) || slice.matches(776, 516, 70, 35)
                    || slice.matches(572, 881, 321, 36) || slice.matches(797, 731, 95, 27)
                    || slice.matches(230, 876, 142, 46) || slice.matches(230, 720, 191, 47)
                    || slice.matches(229, 510, 142, 46) || slice.matches(700, 367, 141, 35)
                    || slice.matches(239, 359, 179, 34))) {
                slice.view.setVisibility(View.GONE);
                slice.view.setClickable(false);
            }
        }
    }

    /**
     * Moves the generation on, so in-flight replies and pending runnables give up. It also clears
     * the old scroll view's touching flag so it stops delaying anything.
     */
    private void invalidateDetailRefresh() {
        detailLayoutGeneration++;
        detailLoading = false;
        AndroidUtilities.cancelRunOnUIThread(pendingDetailRefresh);
        pendingDetailRefresh = null;
        RedPacketDetailScrollView scroll = detailScroll;
        if (scroll != null) {
            scroll.touching = false;
        }
    }

    /**
     * Matched by a constant substring in the error text.
     */
    private boolean isPaymentPasswordSetupRequired(String error) {
        return !TextUtils.isEmpty(error) && error.contains(StringDecoder._se_v1("").intern());
    }

    /**
     * Requests wallet and peer defaults once per fragment, and only in send modes outside the
     * preview.
     */
    private void loadRedPacketConfig(final Context context) {
        if (readOnlyQaPreview || loading || configLoaded || !isSendMode()) {
            return;
        }
        loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), peerId);
            params.put(StringDecoder._se_v1("").intern(), peerName);
            params.put(StringDecoder._se_v1("").intern(), currentPacketType(currentModeIsLuckyByDefault()));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            loading = false;
            if (!success) {
                String message = !TextUtils.isEmpty(error) ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            configLoaded = true;
            if (response != null) {
                walletBalance = opt(response, StringDecoder._se_v1("").intern(), walletBalance);
                if (!isMemberGroupRedPacketSendMode()) {
                    GatFundsRecovery recovery = fundsRecovery;
                    // A recovered original keeps its own count; otherwise the server count is
                    // used, with a minimum of 1.
                    if (recovery == null || recovery.original() == null) {
                        count = Math.max(1, response.optInt(StringDecoder._se_v1("").intern(), count));
                    }
                }
                JSONObject peer = response.optJSONObject(StringDecoder._se_v1("").intern());
                // Server peer data is ignored when the peer was set explicitly or restored.
                if (peer != null && !explicitPeer) {
                    peerId = opt(peer, StringDecoder._se_v1("").intern(), peerId);
                    peerName = opt(peer, StringDecoder._se_v1("").intern(), peerName);
                }
                updateSendInputsFromState();
            }
        });
    }

    /**
     * Requests the packet detail and switches to targetMode only on success; on failure the mode
     * stays and a dialog is shown. It clears submitting because openRedPacket's request chain ends
     * here.
     */
    private void loadRedPacketDetail(final Context context, int targetMode) {
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            submitting = false;
            if (!success) {
                String message = !TextUtils.isEmpty(error) ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), message);
                return;
            }
            applyRedPacket(response != null ? response.optJSONObject(StringDecoder._se_v1("").intern()) : null);
            mode = targetMode;
            rebuild(context);
        });
    }

    /**
     * Requests the first page of one record list, with a page size of 20.
     */
    private void loadRedPacketRecords(final Context context, boolean received) {
        if (readOnlyQaPreview || recordsLoading || recordsLoaded(received) || recordsFailed(received)) {
            return;
        }
        recordsLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, error, response) -> {
            recordsLoading = false;
            // Success needs an item array. Anything else marks the list failed, which stops
            // further requests until the failure text is tapped.
            if (success && response != null && response.optJSONArray(StringDecoder._se_v1("").intern()) != null) {
                applyRedPacketRecords(response, received);
            } else if (received) {
                receivedRecordsFailed = true;
            } else {
                sentRecordsFailed = true;
            }
            // Rebuilds only while a record page is still showing, so a late reply does not replace
            // another page.
            if (mode == 5 || mode == 30 || mode == 6 || mode == 31) {
                rebuild(context);
            }
        });
    }

    /**
     * mode 5 passes true and mode 6 passes false; buildPsdRecord reads the flag as its received
     * flag.
     */
    private void buildRecordPage(Context context, boolean sent) {
        buildPsdRecord(context, sent);
    }

    /**
     * An empty string counts as missing, so the fallback is returned for absent or empty keys and
     * for null data.
     */
    private String opt(JSONObject data, String key, String fallback) {
        if (data == null) {
            return fallback;
        }
        String value = data.optString(
                key,
                "");
        return value.length() > 0 ? value : fallback;
    }

    /**
     * Opens the group member picker for an exclusive packet. It needs a group (a chat id or
     * groupId) and, in the QA preview, supplied members.
     */
    private void openExclusiveTargetPicker(final Context context) {
        if (readOnlyQaPreview
                && recipientMembersForQa == null) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupChatId <= 0
                && TextUtils.isEmpty(groupId)) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Saves typed values first, because the picker result re-renders the form from the fields.
        syncSendInputs();
        AndroidUtilities.hideKeyboard(root);
        GatGroupTransferActivity picker =
                new GatGroupTransferActivity(0)
                        .setGroupContext(
                                groupId,
                                groupChatId,
                                peerName)
                        .setMemberSelectionDelegate(
                                (memberUserId,
                                 memberName) -> {
                                    // memberUserId must be numeric text; Long.parseLong throws on
                                    // anything else.
                                    exclusiveTargetUserId =
                                            Long.parseLong(
                                                    memberUserId.trim());
                                    exclusiveTargetName =
                                            memberName;
                                    // An exclusive packet has a single share.
                                    count = 1;
                                    renderMemberGroupRedPacketForm(
                                            context,
                                            2);
                                });
        if (recipientMembersForQa != null) {
            picker.setMembersForQa(
                    recipientMembersForQa);
        }
        presentFragment(picker);
    }

    /**
     * Claims the packet. Guarded by submitting, it sends the packet id, and on success merges the
     * returned packet and then loads its detail, passing attempt as the mode to show.
     */
    private void openRedPacket(
            final Context context,
            final int attempt) {
        if (readOnlyQaPreview) {
            Toast.makeText(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        submitting = true;
        JSONObject params = new JSONObject();
        try {
            params.put(
                    StringDecoder.decodeString("")
                            .intern(),
                    currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback =
                (success, displayError, data) -> {
            if (!success) {
                // Only a failure resets submitting here; on success the callback of
                // loadRedPacketDetail does it.
                submitting = false;
                String message =
                        !TextUtils.isEmpty(displayError)
                                ? GatUserMessage.forDisplay(
                                displayError,
                                StringDecoder.decodeString("")
                                        .intern())
                                : StringDecoder.decodeString("")
                                .intern();
                showModal(
                        StringDecoder.decodeString("")
                                .intern(),
                        message);
                return;
            }
            JSONObject red = data == null
                    ? null :
                    data.optJSONObject(
                            StringDecoder.decodeString("")
                                    .intern());
            applyRedPacket(red);
            loadRedPacketDetail(
                    context,
                    attempt);
        };
        protocolRepository.invokeBizRaw(
                StringDecoder.decodeString("")
                        .intern(),
                params,
                callback);
    }

    /**
     * Exclusive target row: the label shows the chosen name or a prompt, and a click region over
     * the whole row (108..1002 by 470..586 design pixels) opens the picker.
     */
    private void overlayExclusiveTarget(
            final Context context) {
        TextView label = text(
                context,
                exclusiveTargetUserId > 0
                        ? exclusiveTargetName
                        : StringDecoder.decodeString("")
                        .intern(),
                12,
                0xFF5F5F5F,
                false);
        label.setGravity(Gravity.CENTER_VERTICAL
                | Gravity.RIGHT);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(
                memberGroupFormLayer,
                label,
                520,
                492,
                330,
                72);

        ImageView check = new ImageView(context);
        check.setImageResource(
                R.drawable.im_member_group_s2_006_x875_y501_w48_h59);
        check.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(
                memberGroupFormLayer,
                check,
                875,
                499,
                48,
                59);

        GatSliceStateRenderer.addClickPx(
                memberGroupFormLayer,
                108,
                470,
                894,
                116,
                () -> openExclusiveTargetPicker(
                        context));
    }

    /**
     * Two tabs for the member-group types. Each tab switches only when its type is not already
     * active, so tapping the active tab does not re-render.
     */
    private void overlayMemberGroupRedPacketTabs(
            final Context context,
            final int activeType) {
        boolean firstTabSelected =
                activeType == 1;
        addMemberGroupRedPacketTab(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                firstTabSelected,
                210,
                344,
                240,
                () -> {
                    if (activeType
                            != 1) {
                        switchMemberGroupRedPacketType(
                                context,
                                1);
                    }
                });

        boolean exclusivePacket =
                activeType == 2;
        addMemberGroupRedPacketTab(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                exclusivePacket,
                675,
                344,
                240,
                () -> {
                    if (activeType
                            != 2) {
                        switchMemberGroupRedPacketType(
                                context,
                                2);
                    }
                });
    }

    /**
     * Builds the editable fields for type 1 (count, amount and greeting) or type 2 (amount and
     * greeting, with no count). It then binds the watchers and the preset clearing; any other type
     * gets only the shared label.
     */
    private void overlayMemberGroupSendInputs(
            Context context,
            int activeType) {
        if (activeType
                == 1) {
            addMemberGroupIcon(
                    context,
                    R.drawable
                            .im_member_group_s1_007_x146_y519_w57_h70,
                    154,
                    496,
                    52,
                    64);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    492,
                    250,
                    72);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    686,
                    260,
                    72);
            // Shows the raw count text, so an empty field stays empty instead of showing 1.
            countInput =
                    addMemberGroupEditText(
                            context,
                            memberGroupCountText,
                            520,
                            474,
                            370,
                            108,
                            InputType.TYPE_CLASS_NUMBER,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            countInput.setHint(
                    StringDecoder.decodeString("")
                            .intern());
            TextView unit = text(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    14,
                    0xFF000000,
                    true);
            unit.setGravity(Gravity.CENTER);
            unit.setSingleLine(true);
            unit.setIncludeFontPadding(false);
            GatSliceStateRenderer.addViewPx(
                    memberGroupFormLayer,
                    unit,
                    895,
                    493,
                    55,
                    70);

            amountInput =
                    addMemberGroupEditText(
                            context,
                            amount,
                            615,
                            683,
                            285,
                            78,
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            amountInput.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
            configureAmountInput(amountInput);

            greetingInput =
                    addMemberGroupEditText(
                            context,
                            greeting,
                            435,
                            837,
                            520,
                            78,
                            InputType.TYPE_CLASS_TEXT,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);

            // Large amount preview, kept up to date by updateSendAmountText as the amount changes.
            sendAmountText =
                    addMemberGroupText(
                            context,
                            displayAmount(amount),
                            108f,
                            0xFF000000,
                            true,
                            Gravity.CENTER,
                            338,
                            1000,
                            450,
                            132);
        } else if (activeType
                == 2) {
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    492,
                    260,
                    72);
            addMemberGroupLabel(
                    context,
                    StringDecoder.decodeString("")
                            .intern(),
                    230,
                    686,
                    300,
                    72);
            amountInput =
                    addMemberGroupEditText(
                            context,
                            amount,
                            615,
                            683,
                            285,
                            78,
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            amountInput.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput =
                    addMemberGroupEditText(
                            context,
                            greeting,
                            435,
                            837,
                            520,
                            78,
                            InputType.TYPE_CLASS_TEXT,
                            Gravity.CENTER_VERTICAL
                                    | Gravity.RIGHT);
            sendAmountText =
                    addMemberGroupText(
                            context,
                            displayAmount(amount),
                            108f,
                            0xFF000000,
                            true,
                            Gravity.CENTER,
                            338,
                            1000,
                            450,
                            132);
        }

        addMemberGroupLabel(
                context,
                StringDecoder.decodeString("")
                        .intern(),
                230,
                840,
                230,
                72);
        // Binding comes after every view exists, because bindSendInputs also writes the fields
        // into them.
        bindSendInputs();
        bindMemberGroupPresetClearing();
    }

    /**
     * Order matters: the slices are hidden and moved first, then the form layer is added after
     * them, so its views draw and take clicks on top.
     */
    private void prepareMemberGroupRedPacketForm(
            Context context,
            List<GatSliceStateRenderer.RenderedSlice> slices,
            int initialType) {
        hideMemberGroupRedPacketStaticFields(
                slices);
        adjustMemberGroupRedPacketSpacing(
                slices);
        memberGroupFormLayer = new FrameLayout(context);
        memberGroupFormLayer.setClipChildren(false);
        memberGroupFormLayer.setClipToPadding(false);
        root.addView(
                memberGroupFormLayer,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT));
        renderMemberGroupRedPacketForm(
                context,
                initialType);
    }

    /**
     * Like addPsdText but with a fixed box: no resizing, one line and ellipsized at the end.
     */
    private TextView psdFixedText(
            Context context,
            String value,
            float sizePx,
            int color,
            boolean bold,
            int gravity) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                sf(sizePx / 3f));
        label.setTextColor(color);
        label.setIncludeFontPadding(true);
        label.setGravity(gravity);
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            label.setTypeface(
                    AndroidUtilities.bold(),
                    Typeface.BOLD);
        }
        return label;
    }

    /**
     * Converts scaled layout units to pixels.
     */
    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }

    /**
     * Drops the current page and builds the one for mode. The refresh is invalidated first so a
     * pending detail reply cannot rebuild over the new page, and the input references are cleared
     * so syncSendInputs does not read removed views.
     */
    private void rebuild(Context context) {
        invalidateDetailRefresh();
        detailScroll = null;
        root.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        memberGroupFormLayer = null;
        int currentMode = mode;
        if (currentMode == 7) {
            buildMemberGroupRedPacketSliceState(context, 1);
        } else if (currentMode == 8) {
            buildMemberGroupRedPacketSliceState(context, 2);
        } else if (currentMode >= 20) {
            buildPsdRedPacketPage(context);
        } else if (currentMode == 0) {
            buildSendPage(context, false);
        } else if (currentMode == 1) {
            buildSendPage(context, true);
        } else if (currentMode == 2) {
            buildOpenPacketPage(context);
        } else if (currentMode == 3) {
            buildDetailPage(context, false);
        } else if (currentMode == 4) {
            buildDetailPage(context, true);
        } else if (currentMode == 5) {
            buildRecordPage(context, true);
        } else {
            buildRecordPage(context, false);
        }
    }

    /**
     * Avatar for the record pages. A loaded user gets its photo; otherwise an initials drawable is
     * built from the id and name. The radius of size/6 units is half the size/3 width, so the
     * avatar is round.
     */
    private BackupImageView recordAvatar(
            Context context,
            TLRPC.User user,
            long userId,
            String name,
            int size) {
        BackupImageView avatar = new BackupImageView(context);
        float sizeValue = size;
        avatar.setRoundRadius(
                AndroidUtilities.dp(s(sizeValue / 6f)));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(
                AndroidUtilities.dp(s(sizeValue / 8f)));
        if (user != null) {
            avatarDrawable.setInfo(currentAccount, user);
            avatar.setForUserOrChat(user, avatarDrawable);
        } else {
            avatarDrawable.setInfo(userId, name, null);
            avatar.setImageDrawable(avatarDrawable);
        }
        return avatar;
    }

    /**
     * Count and total are shown only after loading; before that, 0 and a placeholder.
     */
    private int recordCount(boolean received) {
        if (!recordsLoaded(received)) {
            return 0;
        }
        return received ? receivedRecordCount : sentRecordCount;
    }

    private String recordTotal(boolean received) {
        if (!recordsLoaded(received)) {
            return StringDecoder.decodeString("")
                    .intern();
        }
        return received ? receivedRecordTotal : sentRecordTotal;
    }

    private boolean recordsFailed(boolean received) {
        return received ? receivedRecordsFailed : sentRecordsFailed;
    }

    private List<RedPacketRecord> recordsFor(boolean received) {
        return received ? receivedRecords : sentRecords;
    }

    private boolean recordsLoaded(boolean received) {
        return received ? receivedRecordsLoaded : sentRecordsLoaded;
    }

    /**
     * Dialog id for funds recovery. A group gives the negated chat id; otherwise peerId is read as
     * a number, or 0 when it is not numeric.
     */
    private long recoveryDialogId() {
        long chatId = groupChatId;
        if (chatId > 0) {
            return -chatId;
        }
        try {
            return Long.parseLong(peerId);
        } catch (Exception e) {
            return 0L;
        }
    }

    private TextView redHeaderButton(
            Context context,
            String title) {
        TextView button = text(
                context,
                title,
                11,
                0xFFFFFFFF,
                true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setBackground(
                roundRect(
                        0x66B00000,
                        3,
                        0x66FFFFFF));
        return button;
    }

    /**
     * Example: a 12-character greeting becomes its first 9 characters plus a constant suffix; 9 or
     * fewer are kept as they are.
     */
    private String redPacketCardGreeting(String value) {
        String trimmed;
        if (value == null) {
            trimmed = "";
        } else {
            trimmed = value.trim();
        }
        return trimmed.length() > 9
                ? trimmed.substring(0, 9)
                + StringDecoder.decodeString("")
                .intern()
                : trimmed;
    }

    /**
     * One detail poll. It runs only while a detail page is visible and the packet has an id, and
     * not while another poll is in flight. The reply is applied only if the layout generation is
     * unchanged, the same packet is still shown and the reply is for that packet. The page is then
     * rebuilt with its scroll position kept.
     */
    private void refreshRedPacketDetail() {
        if (root == null
                || isPaused()
                || isFinished
                || !isDetailMode()) {
            return;
        }
        final String packetId =
                currentRedPacket().redPacketId;
        if (detailLoading
                || TextUtils.isEmpty(packetId)) {
            return;
        }
        // Captured so the reply can be discarded after any rebuild, pause or destroy.
        final int generation = detailLayoutGeneration;
        JSONObject params = new JSONObject();
        try {
            params.put(
                    StringDecoder.decodeString("")
                            .intern(),
                    packetId);
        } catch (Exception e) {
            return;
        }
        detailLoading = true;
        GatProtocolRepository.BizRawCallback callback =
                (success, displayError, data) -> {
            // Responses from an older layout are ignored.
            if (generation != detailLayoutGeneration) {
                return;
            }
            JSONObject red = data == null
                    ? null
                    : data.optJSONObject(
                            StringDecoder.decodeString("")
                                    .intern());
            if (!isPaused()
                    && !isFinished
                    && isDetailMode()
                    && packetId.equals(currentRedPacket().redPacketId)
                    && success
                    && red != null
                    && packetId.equals(red.optString(
                            StringDecoder.decodeString("")
                                    .intern()))) {
                // The runnable is stored in pendingDetailRefresh before it runs, so
                // invalidateDetailRefresh can cancel its 150 ms reposts.
                final JSONObject detail = red;
                (pendingDetailRefresh = new Runnable() {
                    @Override
                    public void run() {
                        if (generation != detailLayoutGeneration) {
                            return;
                        }
                        if (!isPaused()
                                && !isFinished
                                && isDetailMode()
                                && packetId.equals(currentRedPacket().redPacketId)) {
                            // Postpone the rebuild while the user is touching the list.
                            if (detailScroll != null
                                    && detailScroll.isInteracting()) {
                                AndroidUtilities.runOnUIThread(this, 150L);
                                return;
                            }
                            // Takes the pending value when an earlier restore has not run yet, so
                            // back-to-back refreshes keep the first position.
                            final int scrollY = detailScroll == null
                                    ? 0
                                    : detailScroll.retainedScrollY();
                            applyRedPacket(detail);
                            // rebuild() moves the generation on; the value read just after it is
                            // the one the restore must match.
                            rebuild(root.getContext());
                            final RedPacketDetailScrollView scroll = detailScroll;
                            if (scroll == null) {
                                return;
                            }
                            // Held until layout, so a second refresh before then reads it through
                            // retainedScrollY.
                            scroll.pendingScrollY = scrollY;
                            final int restoredGeneration = detailLayoutGeneration;
                            final int gestureGeneration = scroll.gestureGeneration;
                            // Restores the scroll position once the rebuilt page has a real size.
                            scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(
                                        View view,
                                        int left,
                                        int top,
                                        int right,
                                        int bottom,
                                        int oldLeft,
                                        int oldTop,
                                        int oldRight,
                                        int oldBottom) {
                                    // Waits for a non-empty layout, because scrolling before the
                                    // content is laid out would be clamped.
                                    if (right > left && bottom > top) {
                                        scroll.removeOnLayoutChangeListener(this);
                                        // Skips the restore if another rebuild happened or the
                                        // user began a new touch since.
                                        if (restoredGeneration == detailLayoutGeneration
                                                && detailScroll == scroll
                                                && !isPaused()
                                                && !isFinished
                                                && gestureGeneration == scroll.gestureGeneration) {
                                            scroll.scrollTo(0, scrollY);
                                        }
                                        scroll.pendingScrollY = -1;
                                    }
                                }
                            });
                            return;
                        }
                        // The page or packet changed while waiting, so the refresh stops and its
                        // state is reset.
                        invalidateDetailRefresh();
                    }
                }).run();
                return;
            }
            // A rejected reply for the current layout frees the poll. Stale replies returned
            // earlier, since invalidateDetailRefresh already cleared the flag.
            detailLoading = false;
        };
        // This request goes through GatNativeChat, not protocolRepository.
        GatNativeChat.request(
                this,
                StringDecoder.decodeString("")
                        .intern(),
                params,
                callback);
    }

    /**
     * Re-renders the member-group overlay for one tab. It does nothing before
     * prepareMemberGroupRedPacketForm has created the layer.
     */
    private void renderMemberGroupRedPacketForm(
            Context context,
            int activeType) {
        if (memberGroupFormLayer == null) {
            return;
        }
        memberGroupFormLayer.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        overlayMemberGroupRedPacketTabs(
                context,
                activeType);
        overlayMemberGroupSendInputs(
                context,
                activeType);
        if (activeType
                == 2) {
            overlayExclusiveTarget(context);
        }
    }

    /**
     * A stroke is drawn only for a colour with non-zero alpha, so 0 means no border. The radius is
     * in layout units.
     */
    private GradientDrawable roundRect(
            int fillColor,
            int radius,
            int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fillColor);
        background.setCornerRadius(px(radius));
        if (Color.alpha(strokeColor) != 0) {
            background.setStroke(px(1), strokeColor);
        }
        return background;
    }

    /**
     * Scales by scaleFactor. Negative values are rounded but not scaled, so negative offsets stay
     * fixed; with a factor of 1.096, s(100f) is 110 and s(-7f) is -7.
     */
    private int s(float value) {
        if (value < 0f) {
            return Math.round(value);
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Integer form: negative values are returned unchanged; others are scaled and rounded, so
     * s(42) at 1.096 is 46.
     */
    private int s(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Navigation bar height converted to dp, or 0 when it or the density is unknown.
     */
    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight > 0
                && AndroidUtilities.density > 0f) {
            return Math.round(
                    AndroidUtilities.navigationBarHeight
                            / AndroidUtilities.density);
        }
        return 0;
    }

    /**
     * Creates a borderless single-line field. Non-text fields start with the normalized amount
     * text. Plain text fields overwrite it with the raw value, get a 10-character limit and are
     * always right-aligned, so the gravity argument applies only to other input types.
     */
    private EditText sendEditText(Context c, String s, int sizeSp, int inputType, int gravity) {
        EditText editText = new EditText(c);
        boolean plainText = inputType == InputType.TYPE_CLASS_TEXT;
        editText.setText(normalizeAmountText(s));
        if (plainText) {
            editText.setText(s);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setInputType(inputType);
        editText.setTextColor(0xFF333333);
        editText.setHintTextColor(0xFF999999);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        editText.setIncludeFontPadding(false);
        editText.setGravity(plainText ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : gravity);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setSelectAllOnFocus(false);
        return editText;
    }

    /**
     * Checks everything before asking for the password. The preview and double taps are refused,
     * mode 8 needs a target and opens the picker, and the amount and count must normalize to
     * positive values.
     */
    private void sendRedPacket(Context c, boolean stars) {
        if (readOnlyQaPreview) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        if (mode == 8 && exclusiveTargetUserId <= 0) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            openExclusiveTargetPicker(c);
            return;
        }
        syncSendInputs();
        String sendAmount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(sendAmount)) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        int sendCount = normalizeCountForSubmit(stars);
        if (sendCount <= 0) {
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showPaymentPasswordDialog(c, stars, sendAmount, sendCount);
    }

    private float sf(float px) {
        return px * scaleFactor;
    }

    /**
     * GatRealNameGate may handle the message itself; when it does, no dialog is shown.
     */
    private void showModal(String title, String msg) {
        if (GatRealNameGate.showAuthenticationRequired(this, msg)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * submitting stays set while the dialog is open. Cancelling resets it, and confirming hands
     * the password to submitRedPacket.
     */
    private void showPaymentPasswordDialog(Context context, boolean stars, String sendAmount, int sendCount) {
        if (getParentActivity() == null) {
            return;
        }
        submitting = true;
        showDialog(new GatPaymentPasswordDialog(
                getParentActivity(),
                password -> submitRedPacket(context, stars, sendAmount, sendCount, password),
                () -> submitting = false));
    }

    /**
     * Offers to open payment password setup, with a default message when msg is empty.
     */
    private void showPaymentPasswordSetupDialog(String msg) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decodeString("").intern());
        builder.setMessage(TextUtils.isEmpty(msg) ? StringDecoder.decodeString("").intern() : msg);
        builder.setPositiveButton(StringDecoder.decodeString("").intern(), (dialog, which) -> presentFragment(new GatSecurityActivity().openPaymentPasswordSetup()));
        showDialog(builder.create());
    }

    private View simpleBubble(Context c, int color) {
        View view = new View(c);
        view.setBackground(roundRect(color, 6, color == 0xFFFFFFFF ? 0xFFD1D1D1 : Color.TRANSPARENT));
        view.setElevation(px(1));
        return view;
    }

    /**
     * Chooses the pointer drawable by comparing the tab label with a constant.
     */
    private int statePointerResource(String state) {
        return StringDecoder.decodeString("").intern().equals(state) ? R.drawable.im_member_group_s1_009_x254_y417_w34_h29 : R.drawable.im_member_group_s2_008_x764_y417_w34_h29;
    }

    /**
     * Builds the payment body and pays through fundsRecovery. Every early return clears
     * submitting, so the form stays usable.
     */
    private void submitRedPacket(Context c, boolean stars, String sendAmount, int sendCount, String paymentPassword) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String password = paymentPassword == null ? "" : paymentPassword.trim();
        if (TextUtils.isEmpty(password)) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decodeString("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decodeString("").intern(), sendAmount);
            body.put(StringDecoder.decodeString("").intern(), sendCount);
            body.put(StringDecoder.decodeString("").intern(), TextUtils.isEmpty(greeting) ? StringDecoder.decodeString("").intern() : greeting);
            body.put(StringDecoder.decodeString("").intern(), peerId);
            body.put(StringDecoder.decodeString("").intern(), peerName);
            // The type follows the same flag rules as the config request.
            body.put(StringDecoder.decodeString("").intern(), currentPacketType(stars));
            // Group id and a group-like peer id share the same key
            String groupKey = StringDecoder.decodeString("").intern();
            if (!TextUtils.isEmpty(groupId)) {
                body.put(groupKey, groupId);
            } else if (!TextUtils.isEmpty(peerId) && peerId.startsWith(StringDecoder.decodeString("").intern())) {
                body.put(groupKey, peerId);
            }
            if (groupChatId > 0) {
                body.put(StringDecoder.decodeString("").intern(), groupChatId);
            }
            // Only exclusive packets carry the target id and name.
            if (mode == 8) {
                body.put(StringDecoder.decodeString("").intern(), String.valueOf(exclusiveTargetUserId));
                body.put(StringDecoder.decodeString("").intern(), exclusiveTargetName);
            }
        } catch (Exception e) {
            submitting = false;
            return;
        }
        if (fundsRecovery == null) {
            submitting = false;
            return;
        }
        // The result, success or error, goes to handleRedPacketResult.
        fundsRecovery.pay(body, password, (json, error) -> handleRedPacketResult(c, json, error));
    }

    /**
     * Saves typed values before switching, because re-rendering creates new inputs filled from the
     * fields.
     */
    private void switchMemberGroupRedPacketType(Context c, int index) {
        syncSendInputs();
        mode = index == 1 ? 7 : 8;
        renderMemberGroupRedPacketForm(c, index);
    }

    /**
     * Copies the inputs into the fields. The count falls back to 0 on bad text, and outside
     * member-group modes an empty greeting gets a default.
     */
    private void syncSendInputs() {
        if (amountInput != null && amountInput.getText() != null) {
            amount = amountInput.getText().toString().trim();
        }
        if (countInput != null && countInput.getText() != null) {
            try {
                count = Integer.parseInt(countInput.getText().toString().trim());
            } catch (Exception ignored) {
                count = 0;
            }
        }
        if (greetingInput != null && greetingInput.getText() != null) {
            greeting = normalizeGreetingInput(greetingInput.getText().toString().trim());
            if (TextUtils.isEmpty(greeting) && !isMemberGroupRedPacketSendMode()) {
                greeting = StringDecoder.decodeString("").intern();
            }
        }
    }

    /**
     * Basic TextView with a scaled dip size and no font padding.
     */
    private TextView text(Context c, String value, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return tv;
    }

    private TextView topTitle(Context c, String value, int color) {
        TextView tv = text(c, value, 18, color, true);
        tv.setGravity(Gravity.CENTER);
        tv.setClickable(true);
        return tv;
    }

    /**
     * Uses 375 when the display width is not known yet, which gives a factor of 1. A screen 411 dp
     * wide gives about 1.096.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = 375f;
        }
        scaleFactor = widthDp / 375f;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    private void updateSendAmountText() {
        if (sendAmountText != null) {
            sendAmountText.setText(displayAmount(amount));
        }
    }

    /**
     * Writes the fields back into the views only where the text differs. This avoids redundant
     * watcher calls and moves the cursor to the end only on a real change.
     */
    private void updateSendInputsFromState() {
        if (amountInput != null && !TextUtils.equals(amountInput.getText(), amount)) {
            amountInput.setText(normalizeAmountText(amount));
            amountInput.setSelection(amountInput.getText().length());
        }
        if (countInput != null) {
            // Member-group modes show the raw count text; other modes show the count with a
            // minimum of 1.
            String countValue = isMemberGroupRedPacketSendMode()
                ? memberGroupCountText
                : String.valueOf(Math.max(1, count));
            if (!TextUtils.equals(countInput.getText(), countValue)) {
                countInput.setText(countValue);
                countInput.setSelection(countInput.getText().length());
            }
        }
        // In member-group modes an empty field stays empty once the preset was cleared, so the
        // preset does not come back.
        if (greetingInput != null && (!isMemberGroupRedPacketSendMode() || !memberGroupGreetingPresetCleared || !TextUtils.isEmpty(greetingInput.getText())) && !TextUtils.equals(greetingInput.getText(), greeting)) {
            greetingInput.setText(greeting);
            greetingInput.setSelection(greetingInput.getText().length());
        }
        updateSendAmountText();
    }

    /**
     * Dialog with the active open panel and no close listener.
     */
    Dialog createOpenDialog(Context c, View.OnClickListener openClick) {
        return createOpenDialog(c, false, openClick, null);
    }

    /**
     * Merges a packet payload into the shared state. Missing keys keep the earlier id, amounts,
     * greeting, sender, status, time and count. The claim amount, openedByMe, exclusive flag,
     * target and receivers are rebuilt from this payload alone.
     */
    void applyRedPacket(JSONObject packet) {
        if (packet == null) {
            return;
        }
        RedPacketState state = currentRedPacket();
        state.redPacketId = opt(packet, StringDecoder.decodeString("").intern(), state.redPacketId);
        String amountKey = StringDecoder.decodeString("").intern();
        state.amount = opt(packet, amountKey, state.amount);
        String amountDisplayKey = StringDecoder.decodeString("").intern();
        state.amountDisplay = opt(packet, amountDisplayKey, state.amountDisplay);
        state.claimAmountDisplay = "";
        state.openedByMe = packet.optBoolean(StringDecoder.decodeString("").intern(), false);
        // Exclusive when flagged, or when a target id above 0 is present.
        state.exclusive = packet.optBoolean(StringDecoder.decodeString("").intern(), false)
                || packet.optLong(StringDecoder.decodeString("").intern(), 0L) > 0;
        state.targetName = opt(packet, StringDecoder.decodeString("").intern(), "");
        state.targetDisplayUid = GatDisplayUid.value(packet.optString(StringDecoder.decodeString("").intern()));
        state.greeting = opt(packet, StringDecoder.decodeString("").intern(), state.greeting);
        state.senderName = opt(packet, StringDecoder.decodeString("").intern(), state.senderName);
        state.senderDisplayUid = GatDisplayUid.value(packet.optString(StringDecoder.decodeString("").intern()));
        state.status = opt(packet, StringDecoder.decodeString("").intern(), state.status);
        String timeKey = StringDecoder.decodeString("").intern();
        state.time = opt(packet, timeKey, state.time);
        state.count = Math.max(1, packet.optInt(StringDecoder.decodeString("").intern(), state.count));
        // The same string serves as the flag key and as the status value
        String expiredKey = StringDecoder.decodeString("").intern();
        // Expired wins over sold out: an expired packet is never marked sold out.
        state.expired = packet.optBoolean(expiredKey, false) || expiredKey.equals(state.status);
        if (!state.expired) {
            if (packet.optBoolean(StringDecoder.decodeString("").intern(), false)) {
                state.soldOut = true;
            } else {
                String soldOutKey = StringDecoder.decodeString("").intern();
                state.soldOut = packet.optBoolean(soldOutKey, false) || soldOutKey.equals(state.status);
            }
        } else {
            state.soldOut = false;
        }

        JSONArray rows = packet.optJSONArray(StringDecoder.decodeString("").intern());
        // No receiver array means the receivers are unknown, not empty; claimStatusText and
        // progressText show loading texts in that case.
        state.receiversLoaded = rows != null;
        state.receivers.clear();
        long currentUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) {
                    RedPacketReceiver receiver = new RedPacketReceiver();
                    receiver.name = opt(row, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
                    receiver.displayUid = GatDisplayUid.value(row.optString(StringDecoder.decodeString("").intern()));
                    receiver.time = opt(row, timeKey, "");
                    receiver.bestLuck = row.optBoolean(StringDecoder.decodeString("").intern(), false);
                    String amountValue = opt(row, amountKey, "");
                    boolean emptyAmount = TextUtils.isEmpty(amountValue);
                    String noAmountText = StringDecoder.decodeString("").intern();
                    receiver.amountDisplay = emptyAmount
                            ? opt(row, amountDisplayKey, noAmountText)
                            : displayAmount(amountValue);
                    state.receivers.add(receiver);
                    // A row for the current user marks the packet opened by me and gives the
                    // claimed amount, unless the row holds the no-amount text.
                    if (currentUserId > 0 && row.optLong(StringDecoder.decodeString("").intern(), 0L) == currentUserId) {
                        state.openedByMe = true;
                        if (!noAmountText.equals(receiver.amountDisplay)) {
                            state.claimAmountDisplay = receiver.amountDisplay;
                        }
                    }
                }
            }
        }
        // Otherwise the claimed amount comes from packet-level fields, the raw amount first and
        // then the display text.
        if (state.openedByMe && TextUtils.isEmpty(state.claimAmountDisplay)) {
            String claimAmount = opt(packet, StringDecoder.decodeString("").intern(), "");
            state.claimAmountDisplay = TextUtils.isEmpty(claimAmount)
                    ? opt(packet, StringDecoder.decodeString("").intern(), "")
                    : displayAmount(claimAmount);
        }
        // Without a count from the server, the number of receiver rows is used.
        state.openedCount = Math.max(0, packet.optInt(StringDecoder.decodeString("").intern(), state.receivers.size()));
        redPacket = state;
    }

    /**
     * Returns a constant string rather than any field values.
     */
    @Override
    public String toString() {
        return He4c3443d._se_v1("").intern();
    }

    /**
     * Standalone dialog holding the open panel. Its size is the 913 by 1138 design-pixel panel
     * divided by 3 (304.33 by 379.33 units) and scaled, shown centred on a transparent window with
     * a 25% dim.
     */
    Dialog createOpenDialog(Context context, boolean openedMe, View.OnClickListener openListener, View.OnClickListener closeListener) {
        // Needed because the dialog may be created without createView having run.
        updateScaleFactor();
        Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        FrameLayout bg = new FrameLayout(context);
        addOpenPacketPanel(bg, context, openedMe, 0, 0, openListener, closeListener);
        int openRedPacketWidth = AndroidUtilities.dp(s(304.33334f));
        int openRedPacketHeight = AndroidUtilities.dp(s(379.33334f));
        dialog.setContentView(bg, new ViewGroup.LayoutParams(openRedPacketWidth, openRedPacketHeight));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(openRedPacketWidth, openRedPacketHeight);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        return dialog;
    }

    /**
     * Must be set before createView, which also uses it to choose an argument for
     * GatFundsRecovery.
     */
    public GatRedPacketActivity setRedPacketCompletionDelegate(RedPacketCompletionDelegate delegate) {
	redPacketCompletionDelegate = delegate;
	return this;
    }

    /**
     * Must be set before createView, which passes it to GatFundsRecovery.
     */
    public GatRedPacketActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
	financialCardPermission = permission;
	return this;
    }

    /**
     * Builds the page for the first mode. For send modes outside the preview it then creates the
     * funds recovery; if an unfinished payment exists, it restores its form values and mode and
     * builds again. Finally it requests the config.
     */
    @Override
    public View createView(Context context) {
	actionBar.setAddToContainer(false);
	// Must run before rebuild, because every layout value goes through s().
	updateScaleFactor();
	root = new FrameLayout(context);
	root.setClipChildren(false);
	root.setClipToPadding(false);
	rebuild(context);
	fragmentView = root;
	if (!readOnlyQaPreview) {
	    if (isSendMode()) {
		fundsRecovery = new GatFundsRecovery(
			currentAccount,
			He4c3443d._se_v1("").intern(),
			recoveryDialogId(),
			"",
			redPacketCompletionDelegate == null ? "" : He4c3443d._se_v1("").intern(),
			financialCardPermission
		);
		// Restore an unfinished send so the form shows the original values
		JSONObject original = fundsRecovery.original();
		if (original != null) {
		    amount = original.optString(He4c3443d._se_v1("").intern());
		    count = original.optInt(He4c3443d._se_v1("").intern(), 1);
		    greeting = original.optString(He4c3443d._se_v1("").intern());
		    peerId = original.optString(He4c3443d._se_v1("").intern());
		    peerName = original.optString(He4c3443d._se_v1("").intern());
		    groupId = original.optString(He4c3443d._se_v1("").intern());
		    explicitPeer = true;
		    exclusiveTargetUserId = original.optLong(He4c3443d._se_v1("").intern());
		    exclusiveTargetName = original.optString(He4c3443d._se_v1("").intern());
		    String model = original.optString(He4c3443d._se_v1("").intern());
		    // Recovered payments reopen as the PSD personal form when the model matches a
		    // constant, otherwise as the member-group exclusive (8) or random (7) form.
		    mode = He4c3443d._se_v1("").intern().equals(model)
			    ? 20
			    : exclusiveTargetUserId > 0 ? 8 : 7;
		    rebuild(context);
		}
	    }
	    // Runs after recovery, so the recovered count is not replaced by the server count.
	    loadRedPacketConfig(context);
	}
	return fragmentView;
    }

    /**
     * Stops polling and drops pending detail work before the fragment goes away.
     */
    @Override
    public void onFragmentDestroy() {
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	invalidateDetailRefresh();
	super.onFragmentDestroy();
    }

    /**
     * Pausing stops the poll chain and invalidates in-flight detail replies; onResume restarts
     * polling.
     */
    @Override
    public void onPause() {
	super.onPause();
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	invalidateDetailRefresh();
    }

    /**
     * Retries any unfinished payment and restarts detail polling 300 ms later. The cancel just
     * before keeps a single chain.
     */
    @Override
    public void onResume() {
	super.onResume();
	if (fundsRecovery != null && root != null && isSendMode()) {
	    fundsRecovery.recover((original, reason) -> handleRedPacketResult(root.getContext(), original, reason));
	}
	AndroidUtilities.cancelRunOnUIThread(refreshDetail);
	AndroidUtilities.runOnUIThread(refreshDetail, 300L);
    }

    /**
     * Only non-empty values are taken, and either one marks the peer as explicit.
     */
    public GatRedPacketActivity setPeer(String id, String name) {
	if (!TextUtils.isEmpty(id)) {
	    peerId = id;
	    explicitPeer = true;
	}
	if (!TextUtils.isEmpty(name)) {
	    peerName = name;
	    explicitPeer = true;
	}
	return this;
    }

    /**
     * groupId is id when given, otherwise a constant prefix followed by the chat id when it is
     * positive, otherwise empty; for example chatId 42 gives the prefix plus "42".
     */
    public GatRedPacketActivity setGroupContext(String id, long chatId, String name, int participantCount) {
	setPeer(id, name);
	groupId = TextUtils.isEmpty(id)
		? (chatId > 0 ? He4c3443d._se_v1("").intern() + chatId : "")
		: id;
	groupChatId = chatId;
	return this;
    }

    /**
     * Turns off network loads and payments for preview use.
     */
    public GatRedPacketActivity setReadOnlyPreviewForQa() {
	readOnlyQaPreview = true;
	return this;
    }

    /**
     * Also enables the preview, but keeps the member-group form editable and passes the members to
     * the picker.
     */
    public GatRedPacketActivity setRecipientMembersForQa(JSONArray members) {
	readOnlyQaPreview = true;
	recipientMembersForQa = members;
	return this;
    }

    /**
     * Preloads the record lists and sets the failed flag of both lists to the given value.
     */
    public GatRedPacketActivity setRecordsForQa(JSONObject sent, JSONObject received, boolean failed) {
	readOnlyQaPreview = true;
	if (sent != null) {
	    applyRedPacketRecords(sent, true);
	}
	if (received != null) {
	    applyRedPacketRecords(received, false);
	}
	sentRecordsFailed = failed;
	receivedRecordsFailed = failed;
	return this;
    }

    /**
     * Sets the mode that createView builds first.
     */
    public GatRedPacketActivity setInitialModeForQa(int packetMode) {
	mode = packetMode;
	return this;
    }
    /**
     * Seeds the shared state from message data. Empty arguments leave fields unchanged, and the
     * numeric amount is made by removing the replacement unit from the display text.
     */
    public GatRedPacketActivity setRedPacketSnapshot(String id,
						     String amountDisplay,
						     String message,
						     String senderName,
						     String time,
						     String status) {
	RedPacketState state = currentRedPacket();
	if (!TextUtils.isEmpty(id)) {
	    state.redPacketId = id;
	}
	if (!TextUtils.isEmpty(amountDisplay)) {
	    String unit = He4c3443d._se_v1("").intern();
	    String replacement = He4c3443d._se_v1("").intern();
	    state.amountDisplay = amountDisplay.replace(unit, replacement);
	    state.amount = state.amountDisplay.replace(replacement, "").trim();
	}
	if (!TextUtils.isEmpty(message)) {
	    state.greeting = message;
	}
	if (!TextUtils.isEmpty(senderName)) {
	    state.senderName = senderName;
	}
	if (!TextUtils.isEmpty(time)) {
	    state.time = time;
	}
	if (!TextUtils.isEmpty(status)) {
	    state.status = status;
	}
	redPacket = state;
	return this;
    }

    /**
     * Packet data shared by every open, detail and status builder through currentRedPacket().
     */
    private static class RedPacketState {
	String redPacketId;
	String amount;
	String amountDisplay;
	String claimAmountDisplay;
	String greeting;
	String senderName;
	String targetName;
	String status;
	String time;
	int count;
	int openedCount;
	boolean openedByMe;
	boolean exclusive;
	boolean soldOut;
	boolean expired;
	String senderDisplayUid;
	String targetDisplayUid;
	boolean receiversLoaded;
	final List<RedPacketReceiver> receivers = new ArrayList<>();

	/**
	 * Start values before any server data: count 1 and nobody opened yet.
	 */
	static RedPacketState defaultState() {
	    RedPacketState rp = new RedPacketState();
	    rp.redPacketId = "";
	    rp.amount = "";
	    rp.amountDisplay = He4c3443d._se_v1("").intern();
	    rp.claimAmountDisplay = "";
	    rp.greeting = He4c3443d._se_v1("").intern();
	    rp.senderName = "";
	    rp.status = He4c3443d._se_v1("").intern();
	    rp.time = "";
	    rp.count = 1;
	    rp.openedCount = 0;
	    return rp;
	}

	/**
	 * Status precedence: opened by me, then receivers not loaded, expired, exclusive (opened or
	 * waiting), still open while not sold out and fewer opened than count, and finally finished.
	 */
	String claimStatusText() {
	    if (openedByMe) {
		return exclusive ? He4c3443d._se_v1("").intern() : He4c3443d._se_v1("").intern();
	    }
	    if (!receiversLoaded) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (expired) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (exclusive) {
		return openedCount > 0
			? He4c3443d._se_v1("").intern()
			: He4c3443d._se_v1("").intern();
	    }
	    if (!soldOut && openedCount < count) {
		return He4c3443d._se_v1("").intern();
	    }
	    return He4c3443d._se_v1("").intern();
	}

	/**
	 * Prefers my claimed amount, then the packet total, each with the unit replaced; a placeholder
	 * when both are empty.
	 */
	String displayClaimAmount() {
	    String replacement = He4c3443d._se_v1("").intern();
	    String unit = He4c3443d._se_v1("").intern();
	    if (!TextUtils.isEmpty(claimAmountDisplay)) {
		return claimAmountDisplay.replace(unit, replacement);
	    }
	    if (!TextUtils.isEmpty(amountDisplay)) {
		return amountDisplay.replace(unit, replacement);
	    }
	    return He4c3443d._se_v1("").intern();
	}

	String emptyReceiversText() {
	    return receiversLoaded && openedCount == 0 && !openedByMe
		    ? He4c3443d._se_v1("").intern()
		    : He4c3443d._se_v1("").intern();
	}

	/**
	 * Same precedence as claimStatusText but without the opened-by-me case. For packets that are
	 * not exclusive, the text includes opened and count, for example 2 and 5.
	 */
	String progressText() {
	    if (!receiversLoaded) {
		return He4c3443d._se_v1("").intern();
	    }
	    if (exclusive) {
		return expired
			? He4c3443d._se_v1("").intern()
			: openedCount > 0
			? He4c3443d._se_v1("").intern()
			: He4c3443d._se_v1("").intern();
	    }
	    String suffix = He4c3443d._se_v1("").intern();
	    String separator = He4c3443d._se_v1("").intern();
	    if (expired) {
		return He4c3443d._se_v1("").intern()
			+ openedCount
			+ separator
			+ count
			+ suffix;
	    }
	    if (!soldOut && openedCount < count) {
		return He4c3443d._se_v1("").intern()
			+ openedCount
			+ separator
			+ count
			+ suffix;
	    }
	    return He4c3443d._se_v1("").intern()
		    + openedCount
		    + separator
		    + count
		    + He4c3443d._se_v1("").intern();
	}
    }

    /**
     * Chevron drawn as a path in fractions of the view size: pointing down when selected, right
     * otherwise.
     */
    private class RecordChevronView extends View {
	private final boolean pointsDown;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	RecordChevronView(Context context, boolean pointsDown) {
	    super(context);
	    this.pointsDown = pointsDown;
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeCap(Paint.Cap.SQUARE);
	    paint.setStrokeJoin(Paint.Join.MITER);
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    path.reset();
	    if (pointsDown) {
		path.moveTo(getWidth() * 0.12f, getHeight() * 0.22f);
		path.lineTo(getWidth() * 0.50f, getHeight() * 0.78f);
		path.lineTo(getWidth() * 0.88f, getHeight() * 0.22f);
	    } else {
		path.moveTo(getWidth() * 0.25f, getHeight() * 0.10f);
		path.lineTo(getWidth() * 0.78f, getHeight() * 0.50f);
		path.lineTo(getWidth() * 0.25f, getHeight() * 0.90f);
	    }
	    // Three stacked strokes: dark outline, colored band, white core
	    paint.setColor(0xff1a1a1a);
	    paint.setStrokeWidth(Math.max(3.0f, getWidth() * 0.34f));
	    canvas.drawPath(path, paint);

	    paint.setColor(0xff148de0);
	    paint.setStrokeWidth(Math.max(2.0f, getWidth() * 0.25f));
	    canvas.drawPath(path, paint);

	    paint.setColor(0xffffffff);
	    paint.setStrokeWidth(Math.max(1.5f, getWidth() * 0.18f));
	    canvas.drawPath(path, paint);
	}
    }

    /**
     * Scroll view that tracks gestures, so refreshRedPacketDetail can delay rebuilds while the
     * user scrolls and restore the position afterwards.
     */
    private static final class RedPacketDetailScrollView extends ScrollView {
	private boolean touching;
	/**
	 * Incremented on each touch down. A restore captured before a new gesture sees a different
	 * value and skips.
	 */
	private int gestureGeneration;
	/**
	 * -1 means no position is waiting to be restored.
	 */
	private int pendingScrollY = -1;
	private long lastScrollTime;

	RedPacketDetailScrollView(Context context) {
	    super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    int action = event.getActionMasked();
	    if (action == MotionEvent.ACTION_DOWN) {
		touching = true;
		gestureGeneration++;
		// A new touch cancels any pending restore, so the user's scroll wins.
		pendingScrollY = -1;
	    } else if (action == MotionEvent.ACTION_UP
		    || action == MotionEvent.ACTION_CANCEL) {
		touching = false;
		lastScrollTime = SystemClock.uptimeMillis();
	    }
	    return super.dispatchTouchEvent(event);
	}

	// True while touched or shortly after the last scroll
	boolean isInteracting() {
	    return touching || SystemClock.uptimeMillis() - lastScrollTime < 150;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
	    super.onScrollChanged(left, top, oldLeft, oldTop);
	    lastScrollTime = SystemClock.uptimeMillis();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
	    super.onSizeChanged(width, height, oldWidth, oldHeight);
	    // Keeps the clip in step with the real size instead of the bounds set when the view was
	    // built.
	    setClipBounds(new Rect(0, 0, width, height));
	}

	int retainedScrollY() {
	    // Example: a pending 240 returns 240 even before layout, while -1 returns getScrollY().
	    return pendingScrollY < 0 ? getScrollY() : pendingScrollY;
	}
    }
}
