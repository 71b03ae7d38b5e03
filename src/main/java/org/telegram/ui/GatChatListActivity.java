/*
 * Shows the account's dialog list and lets the user open, pin, mute, read, delete or clear chats.
 * loadDialogs fetches one page of dialogs on every resume and on dialogsNeedReload, merges each
 * with per-account state that this device keeps as JSON arrays in the main settings, sorts them,
 * and renderRows rebuilds the whole list of views. The static remember* methods let other classes
 * record touches, mutes and pins in that same state. Counters for loads, searches and clears let
 * late replies be dropped. Row touches, history deletion and list clearing arrive back here
 * through helper callbacks calling onChatRowTouch, onChatRowHistoryDeleted and onChatListCleared.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/** Tab 0: the account's dialogs, newest first (pinned ones on top), with search and per-row actions. */
public class GatChatListActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    /**
     * Bits inside the STATE_FLAGS slot, combined by setDialogFlag: a muted and pinned dialog
     * stores 1 | 2 = 3.
     */
    private static final int FLAG_MUTED = 1;
    private static final int FLAG_PINNED = 2;
    // A dialog's local state, kept per account: [flags, touched at, history cleared at, hidden at] (server seconds).
    private static final int STATE_FLAGS = 0;
    private static final int STATE_TOUCHED = 1;
    /**
     * Not private, unlike the other slot indexes, so other classes in this package can read or
     * write a dialog's cleared time.
     */
    static final int STATE_CLEARED = 2;
    private static final int STATE_HIDDEN = 3;
    private static final int ROW_COLOR = Color.WHITE;
    private static final int ROW_PINNED_COLOR = 0xfff3f3f3;
    /**
     * Shown only while a finger is down on a row; moving past the touch slop, lifting, cancelling
     * or a long press puts back the pinned or plain color.
     */
    private static final int ROW_PRESSED_COLOR = 0xffe5e5e5;

    /**
     * Mutable model of one dialog row. dialogId comes from MessageObject.getPeerId, and this class
     * treats negative ids as groups or channels and positive ids as users. touched is copied from
     * local state by applyLocalState.
     */
    static final class ChatRowData {
        final long dialogId;
        String title = "";
        String preview = "";
        int date;
        int unread;
        int topMessageId;
        boolean pinned;
        boolean muted;
        long touched;

        ChatRowData(long dialogId) {
            this.dialogId = dialogId;
        }

        long peerId() {
            // Strips the sign, so the dialog -42 and the user 42 both give 42; callers use
            // dialogId's sign to tell them apart.
            return Math.abs(dialogId);
        }

        String kind() {
            return dialogId < 0 ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        }
    }

    private final GatProtocolRepository repository = new GatProtocolRepository();
    /**
     * Every loaded dialog that applyLocalState kept, in sorted order; searches filter this list
     * and never refetch it.
     */
    private final ArrayList<ChatRowData> rows = new ArrayList<>();
    /**
     * The rows that matched the query at the last render, in display order; a row's index here is
     * the position its touch listener was built with.
     */
    private final ArrayList<ChatRowData> visibleRows = new ArrayList<>();
    /**
     * Dialog ids returned by the server-side search for the current query, used alongside the
     * local title and preview match.
     */
    private final HashSet<Long> searchMatches = new HashSet<>();
    private GatNativeChat nativeChat;
    private GatPaymentMessageSummary paymentSummary;
    /**
     * Once set by the QA setter, loadDialogs returns at once so server data never replaces the
     * injected rows.
     */
    private boolean qaRows;
    /**
     * True only while the first load runs with no rows yet; it picks which empty-list text is
     * shown.
     */
    private boolean loading;
    private String query = "";
    /**
     * Each load and search takes a new value from its counter, and a reply is used only if the
     * counter has not moved since. The clear counter does the same for clear sessions.
     */
    private int loadGeneration;
    private int searchGeneration;
    private long clearGeneration;
    private GatChatHistoryClearSession clearSession;
    private ScrollView scroll;
    private LinearLayout list;

    /**
     * Takes effect at once if the view exists; before createView, renderRows returns early and
     * createView renders it later.
     */
    public GatChatListActivity setPaymentSummaryForQa(JSONObject summary) {
        paymentSummary = GatPaymentMessageSummary.parse(summary);
        renderRows();
        return this;
    }

    /**
     * Replaces all rows with the given items without rendering; they appear at the next
     * renderRows, such as the one in createView. Null entries are skipped, and the title falls
     * back to a second field when the remark is empty.
     */
    public GatChatListActivity setRemarkRowsForQa(JSONArray remarks) {
        qaRows = true;
        rows.clear();
        for (int i = 0; i < remarks.length(); i++) {
            JSONObject item = remarks.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ChatRowData row = new ChatRowData(item.optLong(StringDecoder.decodeString("").intern()));
            String remark = item.optString(StringDecoder.decodeString("").intern());
            row.title = TextUtils.isEmpty(remark) ? item.optString(StringDecoder.decodeString("").intern()) : remark;
            row.preview = item.optString(StringDecoder.decodeString("").intern());
            row.unread = item.optInt(StringDecoder.decodeString("").intern());
            rows.add(row);
        }
        return this;
    }

    static void rememberRecentlyTouchedPrivatePeer(int account, long peerId) {
        // Stores the current server time as the touch time, which lifts the dialog in the sort and
        // brings back a hidden dialog touched after it was hidden.
        setDialogState(account, peerId, STATE_TOUCHED, ConnectionsManager.getInstance(account).getCurrentTime());
    }

    static void rememberRecentlyTouchedGroupPeer(int account, long chatId) {
        // Groups are stored under the negated chat id, the same id the list gets from getPeerId,
        // so the list finds this state.
        setDialogState(account, -chatId, STATE_TOUCHED, ConnectionsManager.getInstance(account).getCurrentTime());
    }

    static void rememberPrivateChatMuted(int account, long peerId, boolean muted) {
        setDialogFlag(account, peerId, FLAG_MUTED, muted);
    }

    static void rememberPrivateChatPinned(int account, long peerId, boolean pinned) {
        setDialogFlag(account, peerId, FLAG_PINNED, pinned);
    }

    static void rememberGroupChatMuted(int account, long chatId, boolean muted) {
        setDialogFlag(account, -chatId, FLAG_MUTED, muted);
    }

    static void rememberGroupChatPinned(int account, long chatId, boolean pinned) {
        setDialogFlag(account, -chatId, FLAG_PINNED, pinned);
    }

    /**
     * Returns the four state slots, all 0 when nothing is stored, when the stored value is not a
     * string, or when the JSON fails to parse. A shorter stored array leaves the missing slots 0,
     * and extra entries are ignored.
     */
    static long[] dialogState(int account, long dialogId) {
        long[] state = new long[4];
        Object raw = MessagesController.getMainSettings(account).getAll().get(stateKey(account, dialogId));
        if (raw instanceof String) {
            try {
                JSONArray values = new JSONArray((String) raw);
                for (int i = 0; i < state.length && i < values.length(); i++) {
                    state[i] = values.optLong(i);
                }
            } catch (Exception ignored) {
            }
        }
        return state;
    }

    static void setDialogState(int account, long dialogId, int index, long value) {
        // Read-modify-write of the whole array, so changing one slot keeps the other three. index
        // must be 0 to 3, or the array access throws.
        long[] state = dialogState(account, dialogId);
        state[index] = value;
        JSONArray values = new JSONArray();
        for (long item : state) {
            values.put(item);
        }
        SharedPreferences settings = MessagesController.getMainSettings(account);
        // apply() returns before the write reaches disk, but the SharedPreferences object already
        // holds the new value, so an immediate dialogState call sees it.
        settings.edit().putString(stateKey(account, dialogId), values.toString()).apply();
    }

    // Kept per logged-in user: accounts that take turns on this device keep their own list state.
    private static String stateKey(int account, long dialogId) {
        // The key joins the logged-in user's id and the dialog id.
        return StringDecoder.decodeString("").intern() + UserConfig.getInstance(account).getClientUserId()
                + StringDecoder.decodeString("").intern() + dialogId;
    }

    private static void setDialogFlag(int account, long dialogId, int flag, boolean on) {
        long flags = dialogState(account, dialogId)[STATE_FLAGS];
        // Turning a bit off masks it out: with flags 3, clearing FLAG_MUTED gives 3 & ~1 = 2 and
        // keeps the pin.
        setDialogState(account, dialogId, STATE_FLAGS, on ? flags | flag : flags & ~flag);
    }

    @Override
    public boolean onFragmentCreate() {
        // Paired with the removal in onFragmentDestroy, so a destroyed fragment stops reloading.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.dialogsNeedReload);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);
        // Moving the counter makes any load still in flight fail its check and do nothing.
        loadGeneration++;
        if (clearSession != null) {
            clearSession.cancel();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to this tab, so state changed on other screens, such as touches,
        // pins and hides, shows up.
        loadDialogs();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload && account == currentAccount) {
            loadDialogs();
        }
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // This list has no horizontal gestures of its own, so the parent tabs may swipe from
        // anywhere.
        return true;
    }

    @Override
    public void onParentScrollToTop() {
        if (scroll != null) {
            scroll.smoothScrollTo(0, 0);
        }
    }

    @Override
    public View createView(Context context) {
        // The stock action bar is not attached; the header built below takes its place.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout header = new FrameLayout(context);
        header.setBackgroundResource(R.drawable.im_main_top_bg);
        header.setPadding(0, AndroidUtilities.statusBarHeight, 0, 0);
        column.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        TextView title = text(context, StringDecoder.decodeString("").intern(), 18, 0xff000000);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        header.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.TOP));
        TextView actions = text(context, StringDecoder.decodeString("").intern(), 15, 0xff000000);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        actions.setOnClickListener(v -> showListActions(context));
        header.addView(actions, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 52, Gravity.RIGHT | Gravity.TOP));

        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint(StringDecoder.decodeString("").intern());
        search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        search.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        GradientDrawable searchBackground = new GradientDrawable();
        searchBackground.setColor(0xfff2f2f2);
        searchBackground.setCornerRadius(AndroidUtilities.dp(8));
        search.setBackground(searchBackground);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the local filter updates per keystroke while older server
                // searches are dropped by the counter.
                search(s.toString());
            }
        });
        column.addView(search, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 38, 12, 8, 12, 8));

        scroll = new ScrollView(context);
        scroll.setClipToPadding(false);
        // The bottom padding keeps the last rows clear of the tab bar. Turning off clipToPadding
        // lets rows scroll under it.
        scroll.setPadding(0, 0, 0, GatBottomTabBar.getContentBottomReservePx(AndroidUtilities.navigationBarHeight));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ScrollView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        column.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        fragmentView = root;
        // Earlier renderRows calls returned early because list was null, so this first render
        // shows any QA or payment data set before the view existed.
        renderRows();
        return fragmentView;
    }

    private void loadDialogs() {
        // QA rows stand in for server data, so no request is made.
        if (qaRows) {
            return;
        }
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        request.offset_peer = new TLRPC.TL_inputPeerEmpty();
        // Only the first page of up to 100 dialogs, starting from the newest, is requested; older
        // dialogs never reach the list.
        request.limit = 100;
        int generation = ++loadGeneration;
        // A refresh keeps the current rows on screen; the loading text is used only for the very
        // first load.
        loading = rows.isEmpty();
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A newer load, or onFragmentDestroy moving the counter, makes this reply obsolete.
            if (generation != loadGeneration || isFinished) {
                return;
            }
            loading = false;
            // On an error or an unexpected type the old rows stay, and loading becomes false, so
            // an empty list shows its final text rather than the loading one.
            if (!(response instanceof TLRPC.messages_Dialogs)) {
                renderRows();
                return;
            }
            TLRPC.messages_Dialogs value = (TLRPC.messages_Dialogs) response;
            MessagesController controller = MessagesController.getInstance(currentAccount);
            // Caching the users and chats first lets getUser and getChat below find the titles.
            controller.putUsers(value.users, false);
            controller.putChats(value.chats, false);
            // Keeps the highest message id per peer: if messages 10 and 12 come back for the same
            // peer, 12 supplies the date and preview.
            HashMap<Long, TLRPC.Message> topMessages = new HashMap<>();
            for (TLRPC.Message message : value.messages) {
                TLRPC.Message known = topMessages.get(MessageObject.getPeerId(message.peer_id));
                if (known == null || known.id < message.id) {
                    topMessages.put(MessageObject.getPeerId(message.peer_id), message);
                }
            }
            rows.clear();
            for (TLRPC.Dialog dialog : value.dialogs) {
                ChatRowData row = new ChatRowData(MessageObject.getPeerId(dialog.peer));
                TLRPC.Message top = topMessages.get(row.dialogId);
                row.topMessageId = dialog.top_message;
                row.unread = dialog.unread_count;
                row.date = top != null ? top.date : 0;
                row.preview = top != null && top.message != null ? top.message : "";
                if (row.dialogId < 0) {
                    TLRPC.Chat chat = controller.getChat(row.peerId());
                    // With no cached chat or title, the numeric id is used as the title, so a row
                    // is never untitled.
                    row.title = chat != null && chat.title != null ? chat.title : String.valueOf(row.peerId());
                } else {
                    TLRPC.User user = controller.getUser(row.peerId());
                    row.title = user != null ? UserObject.getUserName(user) : String.valueOf(row.peerId());
                }
                // Dialogs the user hid with no activity since are left out entirely.
                if (applyLocalState(row)) {
                    rows.add(row);
                }
            }
            // Pinned rows come first, then the rest by the later of last message date and local
            // touch time, newest first. A row with date 100 and touched 150 sorts above a row with
            // date 120.
            Collections.sort(rows, (a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1)
                    : Long.compare(Math.max(b.date, b.touched), Math.max(a.date, a.touched)));
            renderRows();
        }));
    }

    // Applies what this device remembers of the dialog; false when the user has removed it from the list since its last activity.
    private boolean applyLocalState(ChatRowData row) {
        // Also called again after a mute toggle, to refresh an existing row's flags from stored
        // state.
        long[] state = dialogState(currentAccount, row.dialogId);
        row.muted = (state[STATE_FLAGS] & FLAG_MUTED) != 0;
        row.pinned = (state[STATE_FLAGS] & FLAG_PINNED) != 0;
        row.touched = state[STATE_TOUCHED];
        // A row whose last message is no newer than the cleared time shows as cleared. With
        // default state (cleared 0), a row whose date is 0 also gets its unread count zeroed.
        if (row.date <= state[STATE_CLEARED]) {
            row.preview = "";
            row.unread = 0;
        }
        // Hidden at 500: a new message dated 600, or a touch at 600, shows the row again; a row
        // dated 400 and never touched stays hidden.
        return state[STATE_HIDDEN] == 0 || row.date > state[STATE_HIDDEN] || row.touched > state[STATE_HIDDEN];
    }

    private void search(String text) {
        // The local filter is applied at once, before the server answers.
        query = text.trim();
        searchMatches.clear();
        renderRows();
        if (query.isEmpty()) {
            return;
        }
        int generation = ++searchGeneration;
        // An empty query sends no request, and the cleared searchMatches keeps old server hits
        // from lingering.
        repository.searchChatList(query, (ok, message, data) -> {
            // A reply for an older query, a failure or a missing body leaves the local results as
            // they are.
            if (generation != searchGeneration || !ok || data == null) {
                return;
            }
            JSONArray items = data.optJSONArray(StringDecoder.decodeString("").intern());
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    searchMatches.add(item.optLong(StringDecoder.decodeString("").intern()));
                }
            }
            renderRows();
        });
    }

    private boolean matches(ChatRowData row) {
        // Local matching is a case-sensitive substring test on the title and preview; server hits
        // match on the dialog id.
        return query.isEmpty() || row.title.contains(query) || row.preview.contains(query) || searchMatches.contains(row.dialogId);
    }

    private void renderRows() {
        if (list == null) {
            return;
        }
        Context context = list.getContext();
        // Every call throws away and rebuilds all row views and visibleRows, so views never hold
        // stale row data.
        list.removeAllViews();
        visibleRows.clear();
        if (query.isEmpty()) {
            // The assistants head the list: game 0 is the Aocai assistant, 1 the Yatai games.
            addAssistantRow(context, 0, R.drawable.im_assistant_header_aocai_202609);
            addAssistantRow(context, 1, R.drawable.im_assistant_list_avatar_yatai);
        }
        // The payment row, like the assistant rows, appears only when no search is active.
        if (paymentSummary != null && query.isEmpty()) {
            FrameLayout payment = rowView(context, StringDecoder.decodeString("").intern(), paymentSummary.previewWithRealNameStatus(false),
                    paymentSummary.time, paymentSummary.unreadCount, paymentSummary.noDisturb, false, R.drawable.im_chat_more_transfer);
            payment.setOnClickListener(v -> presentFragment(new GatPaymentActivity().setEntrySummary(paymentSummary)
                    .setPaymentSummaryListener(summary -> {
                        // A null parse result leaves the current summary in place.
                        GatPaymentMessageSummary next = GatPaymentMessageSummary.parse(summary);
                        if (next != null) {
                            paymentSummary = next;
                            renderRows();
                        }
                    })));
            list.addView(payment, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 72));
        }
        for (ChatRowData row : rows) {
            if (matches(row)) {
                visibleRows.add(row);
            }
        }
        for (int position = 0; position < visibleRows.size(); position++) {
            ChatRowData row = visibleRows.get(position);
            FrameLayout view = rowView(context, row.title, row.preview, formatTime(row.date), row.unread, row.muted, row.pinned,
                    row.dialogId < 0 ? R.drawable.im_chat_more_group_card : R.drawable.im_chat_avatar_duck);
            // position counts only chat rows; the assistant and payment rows above them are not
            // included.
            addChatRowActionTarget(context, view, row, position);
            list.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 72));
        }
        if (visibleRows.isEmpty()) {
            // The loading text appears only during the first load; afterwards the same place holds
            // the empty text.
            TextView empty = text(context, loading ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), 14, 0xff999999);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 120));
        }
    }

    private void addAssistantRow(Context context, int game, int avatarRes) {
        // Assistant rows are fixed: no time, no unread badge, no pin, and a tap opens the
        // assistant for that game index.
        FrameLayout row = rowView(context, StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern(), "", 0, false, false, avatarRes);
        row.setOnClickListener(v -> presentFragment(GatYataiAssistantActivity.forGame(game)));
        list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 72));
    }

    private FrameLayout rowView(Context context, String title, String preview, String time, int unread, boolean muted, boolean pinned, int avatarRes) {
        FrameLayout view = new FrameLayout(context);
        // Pinned rows get a gray background; the touch code restores this same color after a
        // press.
        view.setBackgroundColor(pinned ? ROW_PINNED_COLOR : ROW_COLOR);
        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setImageResource(avatarRes);
        view.addView(avatar, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL, 12, 0, 0, 0));
        TextView titleView = text(context, title, 16, 0xff000000);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        view.addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 72, 13, 76, 0));
        TextView previewView = text(context, preview, 13, 0xff888888);
        previewView.setSingleLine(true);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        view.addView(previewView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 72, 40, 48, 0));
        view.addView(text(context, time, 12, 0xffaaaaaa), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP, 0, 14, 12, 0));
        if (unread > 0) {
            // The badge is capped at two digits: 150 unread shows as 99.
            TextView badge = text(context, String.valueOf(Math.min(unread, 99)), 11, Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(AndroidUtilities.dp(18));
            badge.setPadding(AndroidUtilities.dp(5), 0, AndroidUtilities.dp(5), 0);
            GradientDrawable background = new GradientDrawable();
            // Muted dialogs get a gray badge, others a red one.
            background.setColor(muted ? 0xffbbbbbb : 0xfff5483b);
            background.setCornerRadius(AndroidUtilities.dp(9));
            badge.setBackground(background);
            view.addView(badge, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 18, Gravity.RIGHT | Gravity.TOP, 0, 40, 12, 0));
        }
        return view;
    }

    // Rows take their own touches: a tap opens the chat, a long press offers the row's actions.
    private void addChatRowActionTarget(Context context, FrameLayout view, ChatRowData row, int position) {
        // One-element arrays let the listener and the long-press runnable share and change the
        // same press state.
        boolean[] pressed = new boolean[1];
        boolean[] moved = new boolean[1];
        boolean[] longPressed = new boolean[1];
        float[] startX = new float[1];
        float[] startY = new float[1];
        Runnable longPress = () -> {
            // Setting longPressed makes the matching ACTION_UP skip the tap, so a long press never
            // also opens the chat.
            longPressed[0] = true;
            view.setBackgroundColor(row.pinned ? ROW_PINNED_COLOR : ROW_COLOR);
            showRowActions(context, row, position);
        };
        view.setOnTouchListener(new GatChatListRowTouchListener(this, pressed, moved, longPressed, startX, startY, longPress,
                position, row.pinned, ViewConfiguration.get(context).getScaledTouchSlop(), row, view, () -> openChat(row)));
    }

    boolean onChatRowTouch(boolean[] pressed, boolean[] moved, boolean[] longPressed,
            float[] startX, float[] startY, Runnable longPress, int position, boolean pinned, float touchSlop, ChatRowData row,
            FrameLayout rowView, Runnable click, View view, MotionEvent event) {
        // After a re-render this row may no longer sit at this position; the touch is then left
        // unconsumed rather than acting on the wrong dialog.
        if (position >= visibleRows.size() || visibleRows.get(position) != row) {
            return false;
        }
        // pinned is the value from when the listener was built, which holds because a pin change
        // reloads and re-renders the rows.
        int restColor = pinned ? ROW_PINNED_COLOR : ROW_COLOR;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed[0] = true;
                moved[0] = false;
                longPressed[0] = false;
                startX[0] = event.getX();
                startY[0] = event.getY();
                rowView.setBackgroundColor(ROW_PRESSED_COLOR);
                // The long-press action is posted after the system timeout and runs unless a move
                // or a lift cancels it first.
                AndroidUtilities.runOnUIThread(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the first move past the touch slop counts; after that the row stays
                // unpressed until the finger lifts.
                if (!moved[0] && (Math.abs(event.getX() - startX[0]) > touchSlop || Math.abs(event.getY() - startY[0]) > touchSlop)) {
                    moved[0] = true;
                    AndroidUtilities.cancelRunOnUIThread(longPress);
                    rowView.setBackgroundColor(restColor);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                AndroidUtilities.cancelRunOnUIThread(longPress);
                rowView.setBackgroundColor(restColor);
                // A tap needs an ACTION_UP on a pressed row with no move and no long press; a
                // cancel never opens the chat.
                boolean tapped = event.getActionMasked() == MotionEvent.ACTION_UP && pressed[0] && !moved[0] && !longPressed[0];
                pressed[0] = false;
                if (tapped) {
                    click.run();
                }
                return true;
            default:
                return false;
        }
    }

    private void openChat(ChatRowData row) {
        // Unread rows are marked read before opening, so the badge is gone when the user comes
        // back.
        if (row.unread > 0) {
            markRead(row);
        }
        if (row.dialogId < 0) {
            // Groups open by peer id with a decoded prefix as their key; private chats use the
            // peer id as a string with an empty extra argument.
            GatNativeChat.openGroup(this, StringDecoder.decodeString("").intern() + row.peerId(), row.peerId(), row.title);
        } else {
            GatNativeChat.openPrivate(this, row.peerId(), String.valueOf(row.peerId()), row.title, "");
        }
    }

    private void showRowActions(Context context, ChatRowData row, int position) {
        // Item order matters to the handler below: 0 pin toggle, 1 mute toggle, 2 mark read, 3
        // delete after a confirm.
        CharSequence[] items = new CharSequence[]{
                row.pinned ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                row.muted ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern(),
                StringDecoder.decodeString("").intern()
        };
        showDialog(new AlertDialog.Builder(context).setItems(items, (dialog, which) -> {
            if (which == 0) {
                if (row.dialogId < 0) {
                    rememberGroupChatPinned(currentAccount, row.peerId(), !row.pinned);
                } else {
                    rememberPrivateChatPinned(currentAccount, row.peerId(), !row.pinned);
                }
                // The pin change is written to local state first, so the reload re-sorts the row
                // into or out of the pinned group.
                loadDialogs();
            } else if (which == 1) {
                if (nativeChat == null) {
                    // Created on first use and reused for later toggles.
                    nativeChat = new GatNativeChat(this);
                }
                nativeChat.toggleNotificationMute(row.dialogId, row.muted, () -> {
                    // Re-reads the stored flags into this row and re-renders, without a full
                    // reload.
                    applyLocalState(row);
                    renderRows();
                });
            } else if (which == 2) {
                markRead(row);
            } else {
                showDialog(new AlertDialog.Builder(context)
                        .setMessage(StringDecoder.decodeString("").intern())
                        .setPositiveButton(StringDecoder.decodeString("").intern(), (confirm, button) -> deleteChatRowRecord(context, row, position))
                        .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                        .create());
            }
        }).create());
    }

    private void markRead(ChatRowData row) {
        // The repository is told first; only on success does readHistory clear the local count and
        // render. Private chats pass their user id, groups pass 0.
        repository.markChatDialogRead(row.kind(), String.valueOf(row.peerId()), row.dialogId > 0 ? row.peerId() : 0, row.topMessageId,
                (ok, message, data) -> {
                    if (ok) {
                        readHistory(row);
                        renderRows();
                    }
                });
    }

    // The dialog's messages up to the last one are read on the server too, so the count stays cleared on the next load.
    private void readHistory(ChatRowData row) {
        // The count is zeroed locally even when there is no top message id and no request is sent.
        row.unread = 0;
        if (row.topMessageId > 0) {
            TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(row.dialogId);
            // Channels need channels.readHistory; every other peer type uses messages.readHistory.
            // Neither reply is awaited.
            if (peer instanceof TLRPC.TL_inputPeerChannel) {
                TLRPC.TL_channels_readHistory channelRequest = new TLRPC.TL_channels_readHistory();
                channelRequest.channel = MessagesController.getInputChannel(peer);
                channelRequest.max_id = row.topMessageId;
                ConnectionsManager.getInstance(currentAccount).sendRequest(channelRequest, null);
                return;
            }
            TLRPC.TL_messages_readHistory request = new TLRPC.TL_messages_readHistory();
            request.peer = peer;
            request.max_id = row.topMessageId;
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, null);
        }
    }

    // Deletes the dialog's history for this account, then takes the row off the list here and on the server's list.
    private void deleteChatRowRecord(Context context, ChatRowData row, int position) {
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(row.dialogId);
        // With no input peer the delete cannot be addressed, so the user gets a toast and nothing
        // is sent.
        if (peer == null) {
            toast(context, StringDecoder.decodeString("").intern());
            return;
        }
        TLObject deleteRequest;
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_channels_deleteHistory channelRequest = new TLRPC.TL_channels_deleteHistory();
            channelRequest.channel = MessagesController.getInputChannel(peer);
            channelRequest.max_id = row.topMessageId;
            deleteRequest = channelRequest;
        } else {
            TLRPC.TL_messages_deleteHistory request = new TLRPC.TL_messages_deleteHistory();
            request.peer = peer;
            request.max_id = row.topMessageId;
            // With just_clear false the dialog is removed rather than only emptied, and with
            // revoke false the removal applies only to this account.
            request.just_clear = false;
            request.revoke = false;
            deleteRequest = request;
        }
        // The callback carries the current user's id, so a reply that arrives after an account
        // switch is ignored in onChatRowHistoryDeleted.
        ConnectionsManager.getInstance(currentAccount).sendRequest(deleteRequest, new GatChatListDeleteRowCallback(this, row.dialogId, context,
                row, position, row.topMessageId, row.peerId(), UserConfig.getInstance(currentAccount).getClientUserId()));
    }

    void onChatRowHistoryDeleted(long dialogId, Context context, ChatRowData row, int position,
            long topMessageId, long peerId, long ownerId, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            // Also drops the reply when the fragment has finished.
            if (isFinished || ownerId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            if (error != null) {
                toast(context, GatUserMessage.forDisplay(error.text, StringDecoder.decodeString("").intern()));
                return;
            }
            // A non-zero offset means the server deleted only part of the history, so the same
            // request is sent again until a reply has offset 0. Any other response type ends the
            // loop.
            if (response instanceof TLRPC.TL_messages_affectedHistory && ((TLRPC.TL_messages_affectedHistory) response).offset != 0) {
                deleteChatRowRecord(context, row, position);
                return;
            }
            // Recording the hide time keeps the dialog off the list after reloads until newer
            // activity arrives, as applyLocalState checks.
            setDialogState(currentAccount, dialogId, STATE_HIDDEN, ConnectionsManager.getInstance(currentAccount).getCurrentTime());
            repository.hideChatDialog(row.kind(), String.valueOf(peerId), dialogId > 0 ? peerId : 0, topMessageId, null);
            // The row is removed by identity, and the list re-renders without waiting for the
            // repository call, which has no callback.
            rows.remove(row);
            renderRows();
        });
    }

    private void showListActions(Context context) {
        CharSequence[] items = new CharSequence[]{StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern()};
        showDialog(new AlertDialog.Builder(context).setItems(items, (dialog, which) -> {
            if (which == 0) {
                // Item 0 marks everything read on the server; the second item asks for
                // confirmation before clearing every chat.
                repository.markAllDialogsRead((ok, message, data) -> {
                    if (!ok) {
                        toast(context, GatUserMessage.forDisplay(message, StringDecoder.decodeString("").intern()));
                        return;
                    }
                    // Only after the server succeeds is each row with unread messages read and
                    // zeroed locally.
                    for (ChatRowData row : rows) {
                        if (row.unread > 0) {
                            readHistory(row);
                        }
                    }
                    renderRows();
                });
            } else {
                showDialog(new AlertDialog.Builder(context)
                        .setMessage(StringDecoder.decodeString("").intern())
                        .setPositiveButton(StringDecoder.decodeString("").intern(), (confirm, button) -> clearChatList(context))
                        .setNegativeButton(StringDecoder.decodeString("").intern(), null)
                        .create());
            }
        }).create());
    }

    // Clears the history of every chat (and the assistants'); the chats stay on the list, empty.
    private void clearChatList(Context context) {
        if (clearSession != null) {
            // Only one clear runs at a time: a new request cancels the previous session.
            clearSession.cancel();
        }
        // The new counter value goes into the callback, so a result from a session replaced or
        // cancelled before it finished is ignored.
        clearSession = new GatChatHistoryClearSession(currentAccount, new GatChatListClearCallback(this, ++clearGeneration, context));
        clearSession.start();
    }

    void onChatListCleared(long generation, Context context, Boolean ok, String message) {
        if (generation != clearGeneration || isFinished) {
            return;
        }
        // The message is shown whatever the outcome. Only a TRUE result reloads; false or null
        // keeps the current rows.
        clearSession = null;
        toast(context, message);
        if (Boolean.TRUE.equals(ok)) {
            loadDialogs();
        }
    }

    private static String formatTime(int date) {
        // Server dates are in seconds; multiplying by 1000L in long arithmetic avoids int
        // overflow, since 1,700,000,000 × 1000 does not fit in an int. A date of 0 or less shows
        // no time.
        return date <= 0 ? "" : new SimpleDateFormat(StringDecoder.decodeString("").intern(), Locale.getDefault()).format(new Date(date * 1000L));
    }

    private static TextView text(Context context, String value, float sizeDp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes are in dp, so text scales with screen density.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(color);
        return view;
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
