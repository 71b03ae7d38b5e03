/*
 * Builds the whole screen in code: a custom top bar, a ScrollView of message bubbles, an input row
 * and a hidden panel of further actions. History is one getHistory request for the latest 50
 * messages, filtered by the cleared-at time, sorted by id and redrawn in full; it reruns on
 * resume, on new messages for this dialog, and after sends, forwards and completed red packets or
 * transfers. Generation counters make stale history and send answers do nothing. The nested
 * payload classes turn marker-prefixed message text into card data, and the ForQa setters put
 * local messages in the list and turn loading off.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.v1.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/** A chat with one peer: its history, sending text, message actions (copy, forward, delete), the peer's info and call screens, and red packets and transfers to the peer (their cards open them). */
public class GatChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Request code that onActivityResultFragment checks to recognise the gallery pick started from
     * the album item.
     */
    private static final int REQUEST_PICK_PHOTO = 6501;
    /**
     * Fixed at construction; it chooses the sign of the dialog id and the conversation kind passed
     * on after a send.
     */
    private final boolean groupChat;
    /**
     * The messages shown, in ascending id order once loadHistory has run.
     */
    private final ArrayList<TLRPC.Message> messages = new ArrayList<>();
    private long peerId;
    private String displayUid = "";
    private String name = "";
    private String remark = "";
    /**
     * Only whether it is null is read here: non-null opens the more panel when the view is
     * created.
     */
    private String initialPanel;
    private boolean focusInputOnCreate;
    /**
     * When set, loadHistory does nothing, so local messages are never replaced by the server's.
     */
    private boolean qaPreview;
    /**
     * Set while a text send waits for its answer; further taps on send are ignored meanwhile.
     */
    private boolean sending;
    /**
     * Set from the first forward request until the last target answers; new forward pickers and
     * picks are refused meanwhile.
     */
    private boolean forwardSubmitting;
    /**
     * Bumped for each history request and on destroy; an answer carrying an older number is
     * dropped, so only the newest load redraws the list.
     */
    private int historyGeneration;
    /**
     * The same scheme for text sends: onDraftSent ignores an answer whose number no longer
     * matches.
     */
    private int sendGeneration;
    private GatNativeMessageMenu messageMenu;
    /**
     * The running group permission check; while it is pending, another pick with a group target is
     * refused.
     */
    private GatForwardPermissions forwardPermissions;
    private TextView titleView;
    private ScrollView scroll;
    private LinearLayout messageList;
    private LinearLayout morePanel;
    private EditText input;

    /**
     * An emoji entry read from JSON with optString: absent keys give an empty string, except
     * category, which falls back to the caller's value, and mimeType, which falls back to a fixed
     * default.
     */
    static final class ChatEmojiItem {
        final String category;
        final String title;
        final String imageUrl;
        final String imageData;
        final String mimeType;
        final String contentHash;

        private ChatEmojiItem(JSONObject object, String fallbackCategory) {
            category = object.optString(StringDecoder.decodeString("").intern(), fallbackCategory);
            title = object.optString(StringDecoder.decodeString("").intern(), "");
            imageUrl = object.optString(StringDecoder.decodeString("").intern(), "");
            imageData = object.optString(StringDecoder.decodeString("").intern(), "");
            mimeType = object.optString(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            contentHash = object.optString(StringDecoder.decodeString("").intern(), "");
        }

        static ChatEmojiItem from(JSONObject object, String fallbackCategory) {
            return new ChatEmojiItem(object, fallbackCategory);
        }
    }

    static final class RedPacketPayload {
        final String redPacketId;
        final String greeting;

        private RedPacketPayload(String redPacketId, String greeting) {
            this.redPacketId = redPacketId;
            this.greeting = greeting;
        }

        /**
         * Takes the text after the red-packet marker, or null when it is empty or unmarked. If an
         * id marker follows, the trimmed text before it is the greeting and the text after it the
         * id: with markers R and I, 'R Happy I 42' gives greeting 'Happy' and id '42'. Without an
         * id marker the whole rest is the greeting and the id is empty.
         */
        static RedPacketPayload parse(String rawText) {
            String text = afterMarker(rawText, StringDecoder.decodeString("").intern());
            if (text == null) {
                return null;
            }
            String idMarker = StringDecoder.decodeString("").intern();
            int idIndex = text.indexOf(idMarker);
            return idIndex < 0 ? new RedPacketPayload("", text)
                    : new RedPacketPayload(text.substring(idIndex + idMarker.length()).trim(), text.substring(0, idIndex).trim());
        }
    }

    static final class TransferPayload {
        final String amountDisplay;
        final String targetName;
        final String memo;

        private TransferPayload(String amountDisplay, String targetName, String memo) {
            this.amountDisplay = amountDisplay;
            this.targetName = targetName;
            this.memo = memo;
        }

        /**
         * Splits the text after the transfer marker in two steps: the memo marker is found first
         * and everything after it is the memo, then the target marker is looked for only in what
         * precedes it, and what remains is the amount. With markers T, N and M, 'T 100 N Ann M
         * rent' gives amount '100', target 'Ann' and memo 'rent'; a target marker inside the memo
         * stays part of the memo.
         */
        static TransferPayload parse(String rawText) {
            String text = afterMarker(rawText, StringDecoder.decodeString("").intern());
            if (text == null) {
                return null;
            }
            String memo = "";
            String memoMarker = StringDecoder.decodeString("").intern();
            int memoIndex = text.indexOf(memoMarker);
            if (memoIndex >= 0) {
                memo = text.substring(memoIndex + memoMarker.length()).trim();
                text = text.substring(0, memoIndex).trim();
            }
            String targetName = "";
            String targetMarker = StringDecoder.decodeString("").intern();
            int targetIndex = text.indexOf(targetMarker);
            if (targetIndex >= 0) {
                targetName = text.substring(targetIndex + targetMarker.length()).trim();
                text = text.substring(0, targetIndex).trim();
            }
            // The amount may come out empty; messageText and openCard treat such a payload as not
            // a transfer card.
            return new TransferPayload(text, targetName, memo);
        }

        /** A memo the sender typed, not the one the app fills in for them. */
        boolean hasUserMemo() {
            return !TextUtils.isEmpty(memo) && !StringDecoder.decodeString("").intern().equals(memo);
        }
    }

    static final class ContactCardPayload {
        final String name;
        final String remarkName;

        private ContactCardPayload(String name, String remarkName) {
            this.name = name;
            this.remarkName = remarkName;
        }

        /**
         * A JSON body gives name and remark from two keys; a body that is not JSON becomes the
         * name with an empty remark, and empty or unmarked text gives null.
         */
        static ContactCardPayload parse(String rawText) {
            String body = afterMarker(rawText, StringDecoder.decodeString("").intern());
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(body);
                return new ContactCardPayload(object.optString(StringDecoder.decodeString("").intern()),
                        object.optString(StringDecoder.decodeString("").intern()));
            } catch (Exception ignored) {
                return new ContactCardPayload(body, "");
            }
        }

        String displayName() {
            // Remark first, then name, then a fixed placeholder.
            return !TextUtils.isEmpty(remarkName) ? remarkName : !TextUtils.isEmpty(name) ? name : StringDecoder.decodeString("").intern();
        }
    }

    static final class GroupCardPayload {
        final String title;
        final int memberCount;

        private GroupCardPayload(String title, int memberCount) {
            this.title = title;
            this.memberCount = memberCount;
        }

        /**
         * Same scheme as the contact card: optInt gives 0 when the count key is absent or not a
         * number, and text that is not JSON becomes the title with count 0.
         */
        static GroupCardPayload parse(String rawText) {
            String body = afterMarker(rawText, StringDecoder.decodeString("").intern());
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(body);
                return new GroupCardPayload(object.optString(StringDecoder.decodeString("").intern()),
                        object.optInt(StringDecoder.decodeString("").intern()));
            } catch (Exception ignored) {
                return new GroupCardPayload(body, 0);
            }
        }

        String displayTitle() {
            return TextUtils.isEmpty(title) ? StringDecoder.decodeString("").intern() : title;
        }

        String memberLine() {
            // A positive count is followed by a fixed suffix, so 12 shows as '12' plus that
            // suffix; 0 or less shows a fixed text instead.
            return memberCount > 0 ? memberCount + StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern();
        }
    }

    static final class FinanceOrderPayload {
        final String kind;
        final String orderNo;
        final String cardId;
        final String method;
        final String amount;

        private FinanceOrderPayload(JSONObject object) {
            kind = object.optString(StringDecoder.decodeString("").intern()).trim();
            orderNo = object.optString(StringDecoder.decodeString("").intern()).trim();
            cardId = object.optString(StringDecoder.decodeString("").intern()).trim();
            method = object.optString(StringDecoder.decodeString("").intern()).trim();
            amount = object.optString(StringDecoder.decodeString("").intern()).trim();
        }

        /**
         * Unlike the card parsers, the body must be JSON: invalid JSON or an empty order number
         * gives null, while the other fields may be empty.
         */
        static FinanceOrderPayload parse(String rawText) {
            if (TextUtils.isEmpty(rawText)) {
                return null;
            }
            String text = rawText.trim();
            String marker = StringDecoder.decodeString("").intern();
            if (!text.startsWith(marker)) {
                return null;
            }
            try {
                FinanceOrderPayload payload = new FinanceOrderPayload(new JSONObject(text.substring(marker.length()).trim()));
                return TextUtils.isEmpty(payload.orderNo) ? null : payload;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * True only when kind equals one fixed value; every other kind, empty included, counts as
         * not a withdrawal.
         */
        boolean isWithdraw() {
            return StringDecoder.decodeString("").intern().equals(kind);
        }

        String amountDisplay() {
            // The prefix is chosen by isWithdraw, followed by the amount exactly as received.
            return (isWithdraw() ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern()) + amount;
        }
    }

    public GatChatActivity(boolean groupChat) {
        this.groupChat = groupChat;
    }

    /**
     * Null strings are stored as empty, so title() and the views never see null; returns this for
     * chaining.
     */
    public GatChatActivity setPeer(long peerId, String displayUid, String name, String remark) {
        this.peerId = peerId;
        this.displayUid = displayUid == null ? "" : displayUid;
        this.name = name == null ? "" : name;
        this.remark = remark == null ? "" : remark;
        return this;
    }

    /**
     * Also sets qaPreview, so the screen shows only local messages.
     */
    public GatChatActivity setInitialPanelForQa(String panel) {
        qaPreview = true;
        initialPanel = panel;
        return this;
    }

    /**
     * Opens the panel without setting qaPreview, so history still loads.
     */
    public GatChatActivity setInitialPanelForRealDebug(String panel) {
        initialPanel = panel;
        return this;
    }

    public GatChatActivity setFocusInputOnCreateForQa(boolean focus) {
        focusInputOnCreate = focus;
        return this;
    }

    /**
     * Adds one outgoing finance-order card from a JSON object with four fields; a failed put is
     * logged and the message still goes in with the fields set so far.
     */
    public GatChatActivity setFinanceOrderCardForQa() {
        JSONObject order = new JSONObject();
        try {
            order.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            order.put(StringDecoder.decodeString("").intern(), StringDecoder.decodeString("").intern());
            order.put(StringDecoder.decodeString("").intern(), 100);
            order.put(StringDecoder.decodeString("").intern(), String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            FileLog.e(e);
        }
        // The JSON object is appended to the marker in its string form.
        addQaMessage(StringDecoder.decodeString("").intern() + order, true);
        return this;
    }

    public GatChatActivity setNativeMessageLayoutForQa() {
        addQaMessage(StringDecoder.decodeString("").intern(), false);
        addQaMessage(StringDecoder.decodeString("").intern(), true);
        return this;
    }

    public GatChatActivity setTransferCardForQa(String transferText) {
        addQaMessage(transferText, true);
        return this;
    }

    public GatChatActivity setPhoneCallHistoryForQa() {
        addQaMessage(StringDecoder.decodeString("").intern(), true);
        addQaMessage(StringDecoder.decodeString("").intern(), false);
        return this;
    }

    /** Writes a chat emoji's image to the cache and returns the file; null when the item carries no image data. */
    static File materializeChatEmoji(ChatEmojiItem item) {
        if (item == null || TextUtils.isEmpty(item.imageData)) {
            return null;
        }
        try {
            // Invalid Base64 throws and lands in the catch, which logs and returns null.
            byte[] data = Base64.decode(item.imageData, Base64.DEFAULT);
            if (data.length == 0) {
                return null;
            }
            // The cache file is named after the MD5 of the content hash, or of the raw data when
            // no hash is given, so one image maps to one file.
            String key = TextUtils.isEmpty(item.contentHash) ? item.imageData : item.contentHash;
            File file = new File(ApplicationLoader.applicationContext.getCacheDir(), StringDecoder.decodeString("").intern() + Utilities.MD5(key));
            // An existing file of the same length is reused without comparing bytes; any other
            // length is rewritten.
            if (file.length() != data.length) {
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(data);
                }
            }
            return file;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /** Remembers that the private chat's history was cleared now: older messages the server still returns are not shown. */
    static void rememberPrivateChatHistoryCleared(int account, long peerId) {
        // Uses ConnectionsManager's current time, which loadHistory compares with message dates.
        GatChatListActivity.setDialogState(account, peerId, GatChatListActivity.STATE_CLEARED, ConnectionsManager.getInstance(account).getCurrentTime());
    }

    /**
     * Trims the text, requires it to start with the marker and returns the trimmed rest; null for
     * empty input or a missing marker.
     */
    private static String afterMarker(String rawText, String marker) {
        if (TextUtils.isEmpty(rawText)) {
            return null;
        }
        String text = rawText.trim();
        return text.startsWith(marker) ? text.substring(marker.length()).trim() : null;
    }

    private long dialogId() {
        // A group's dialog id is the negated peer id: peer 42 gives -42 for a group and 42 for a
        // private chat.
        return groupChat ? -peerId : peerId;
    }

    private String title() {
        // Remark, then name, then the display uid.
        return !TextUtils.isEmpty(remark) ? remark : !TextUtils.isEmpty(name) ? name : displayUid;
    }

    private void addQaMessage(String text, boolean out) {
        qaPreview = true;
        TLRPC.TL_message message = new TLRPC.TL_message();
        // Ids follow the list size, so three calls give ids 1, 2 and 3; dates are Unix seconds.
        message.id = messages.size() + 1;
        message.out = out;
        message.message = text;
        message.date = (int) (System.currentTimeMillis() / 1000);
        messages.add(message);
    }

    @Override
    public boolean onFragmentCreate() {
        messageMenu = new GatNativeMessageMenu(this);
        // the forward picker lists the account's dialogs
        MessagesController.getInstance(currentAccount).loadDialogs(0, 0, 100, true);
        // Removed in onFragmentDestroy; each new message for this dialog reloads history.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.didReceiveNewMessages);
        // A private chat opened without a name takes it from the cached user; a user missing from
        // the cache leaves it empty.
        if (TextUtils.isEmpty(name) && !groupChat) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(peerId);
            name = user != null ? UserObject.getUserName(user) : name;
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onResume() {
        // Runs on every resume, the first show included, so the list is fetched again whenever the
        // screen returns.
        super.onResume();
        loadHistory();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.didReceiveNewMessages);
        // Bumping both counters makes answers still in flight find a mismatch and do nothing.
        historyGeneration++;
        sendGeneration++;
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xffededed);

        FrameLayout bar = new FrameLayout(context);
        bar.setBackgroundColor(0xfff7f7f7);
        // Top padding of the status bar height keeps the 52dp controls below the status bar.
        bar.setPadding(0, AndroidUtilities.statusBarHeight, 0, 0);
        column.addView(bar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        ImageView back = icon(context, R.drawable.im_chat_back_arrow);
        back.setOnClickListener(v -> finishFragment());
        bar.addView(back, LayoutHelper.createFrame(48, 52, Gravity.LEFT | Gravity.TOP));
        titleView = text(context, title(), 17, 0xff000000);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The 96dp side margins clear the 48dp back icon on the left and, on the right, the info
        // icon at 0 to 44dp and the call icon at 44 to 92dp.
        bar.addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.TOP, 96, 0, 96, 0));
        ImageView call = icon(context, R.drawable.im_chat_more_call);
        call.setOnClickListener(v -> presentFragment(new GatVoiceCallActivity().setPeerInfo(title(), displayUid)));
        bar.addView(call, LayoutHelper.createFrame(48, 52, Gravity.RIGHT | Gravity.TOP, 0, 0, 44, 0));
        ImageView info = icon(context, R.drawable.ic_dialog_info);
        info.setOnClickListener(v -> openChatInfo());
        bar.addView(info, LayoutHelper.createFrame(44, 52, Gravity.RIGHT | Gravity.TOP));

        scroll = new ScrollView(context);
        messageList = new LinearLayout(context);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        scroll.addView(messageList, new ScrollView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Height 0 with weight 1 gives the list all the height that the bar and the input row
        // leave.
        column.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setBackgroundColor(0xfff7f7f7);
        ImageView more = icon(context, R.drawable.im_chat_detail_plus_icon);
        more.setOnClickListener(v -> morePanel.setVisibility(morePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        input.setMaxLines(4);
        input.setBackgroundColor(Color.WHITE);
        input.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
        inputRow.addView(input, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 10, 8, 6, 8));
        TextView send = text(context, StringDecoder.decodeString("").intern(), 15, Color.WHITE);
        send.setGravity(Gravity.CENTER);
        GradientDrawable sendBackground = new GradientDrawable();
        sendBackground.setColor(0xff07c160);
        sendBackground.setCornerRadius(AndroidUtilities.dp(4));
        send.setBackground(sendBackground);
        send.setOnClickListener(v -> sendCurrentDraft(context));
        inputRow.addView(send, LayoutHelper.createLinear(56, 34, 0, 0, 6, 0));
        inputRow.addView(more, LayoutHelper.createLinear(40, 40, 0, 0, 6, 0));
        column.addView(inputRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        morePanel = new LinearLayout(context);
        morePanel.setOrientation(LinearLayout.HORIZONTAL);
        morePanel.setBackgroundColor(0xfff7f7f7);
        // Starts visible only when an initial panel was set through one of the setters.
        morePanel.setVisibility(initialPanel != null ? View.VISIBLE : View.GONE);
        ImageView callItem = icon(context, R.drawable.im_chat_more_call);
        callItem.setOnClickListener(v -> presentFragment(new GatVoiceCallActivity().setPeerInfo(title(), displayUid)));
        morePanel.addView(callItem, LayoutHelper.createLinear(64, 64, 16, 12, 0, 12));
        ImageView albumItem = icon(context, R.drawable.im_chat_more_album);
        albumItem.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(StringDecoder.decodeString("").intern());
            startActivityForResult(pick, REQUEST_PICK_PHOTO);
        });
        morePanel.addView(albumItem, LayoutHelper.createLinear(64, 64, 16, 12, 0, 12));
        ImageView redPacketItem = icon(context, R.drawable.im_chat_more_redpacket);
        // Completing a red packet here, or a transfer below, reloads history so its card appears.
        redPacketItem.setOnClickListener(v -> presentFragment(new GatRedPacketActivity(GatRedPacketActivity.MODE_SEND_NORMAL).setPeer(String.valueOf(peerId), name)
                .setRedPacketCompletionDelegate((id, amount, amountText, blessing, userId, userName, time, status) -> loadHistory())));
        morePanel.addView(redPacketItem, LayoutHelper.createLinear(64, 64, 16, 12, 0, 12));
        ImageView transferItem = icon(context, R.drawable.im_chat_more_transfer);
        transferItem.setOnClickListener(v -> presentFragment(new GatTransferActivity(GatTransferActivity.MODE_FORM).setTarget(String.valueOf(peerId), name)
                .setTransferCompletionDelegate((orderId, amount, amountDisplay, userId, userName, memo, time, status) -> loadHistory())));
        morePanel.addView(transferItem, LayoutHelper.createLinear(64, 64, 16, 12, 0, 12));
        ImageView cardItem = icon(context, R.drawable.im_chat_more_card);
        cardItem.setOnClickListener(v -> openChatInfo());
        morePanel.addView(cardItem, LayoutHelper.createLinear(64, 64, 16, 12, 0, 12));
        column.addView(morePanel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Draws whatever the list already holds, such as local messages; server history comes with
        // onResume.
        renderMessages();
        if (focusInputOnCreate) {
            input.requestFocus();
            AndroidUtilities.showKeyboard(input);
        }
        fragmentView = column;
        return fragmentView;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        Activity activity = getParentActivity();
        // Only a successful result of this screen's photo pick, with a live activity, goes on.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || activity == null) {
            return;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            toast(activity, StringDecoder.decodeString("").intern());
            return;
        }
        // Sending waits for the preview dialog, whose sendOriginal choice is passed to
        // prepareSendingPhoto for this dialog.
        GatPhotoSendPreviewDialog.show(this, activity, null, uri, sendOriginal -> SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), null,
                null, uri, dialogId(), null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, sendOriginal, null, null, 0, 0, 0, 0, null));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only new messages for this account and this dialog count; the reload fetches the latest
        // page again rather than merging.
        if (id == NotificationCenter.didReceiveNewMessages && account == currentAccount && (Long) args[0] == dialogId()) {
            loadHistory();
        }
    }

    private void openChatInfo() {
        presentFragment(new GatChatInfoActivity().setPeer(peerId, displayUid, name, remark).setPeerProfileDelegate((userId, uid, peerName, peerRemark) -> {
            // Updates for any other user id are ignored; for this peer the names are stored, with
            // nulls as empty, and the title is redrawn.
            if (userId != peerId) {
                return;
            }
            displayUid = uid == null ? "" : uid;
            name = peerName == null ? "" : peerName;
            remark = peerRemark == null ? "" : peerRemark;
            if (titleView != null) {
                titleView.setText(title());
            }
        }));
    }

    private void loadHistory() {
        // With qaPreview set or no peer, nothing is loaded and the list keeps what it holds.
        if (qaPreview || peerId == 0) {
            return;
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId());
        // Without an input peer no request is made.
        if (peer == null) {
            return;
        }
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = peer;
        // Only the latest 50 messages are requested; older ones are never loaded here.
        request.limit = 50;
        int generation = ++historyGeneration;
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Stale answers, a finished fragment, errors and unexpected response types all leave
            // the current list untouched.
            if (generation != historyGeneration || isFinished || !(response instanceof TLRPC.messages_Messages)) {
                return;
            }
            TLRPC.messages_Messages value = (TLRPC.messages_Messages) response;
            // Users and chats from the answer go to the cache before drawing.
            MessagesController.getInstance(currentAccount).putUsers(value.users, false);
            MessagesController.getInstance(currentAccount).putChats(value.chats, false);
            long clearedAt = GatChatListActivity.dialogState(currentAccount, dialogId())[GatChatListActivity.STATE_CLEARED];
            messages.clear();
            int maxId = 0;
            for (TLRPC.Message message : value.messages) {
                // Empty messages and those dated at or before the clear time are dropped: cleared
                // at 1000, a message dated 1000 is hidden and one dated 1001 is shown.
                if (!(message instanceof TLRPC.TL_messageEmpty) && message.date > clearedAt) {
                    messages.add(message);
                    maxId = Math.max(maxId, message.id);
                }
            }
            // Sorting by id puts the oldest message at the top, whatever order the answer used.
            Collections.sort(messages, (a, b) -> Integer.compare(a.id, b.id));
            renderMessages();
            // Marks everything up to the newest shown id as read; when nothing is shown, no read
            // request goes out.
            if (maxId > 0) {
                TLRPC.TL_messages_readHistory read = new TLRPC.TL_messages_readHistory();
                read.peer = peer;
                read.max_id = maxId;
                ConnectionsManager.getInstance(currentAccount).sendRequest(read, null);
            }
        }));
    }

    private void renderMessages() {
        if (messageList == null) {
            return;
        }
        Context context = messageList.getContext();
        // Every bubble is rebuilt on each call; no view is reused.
        messageList.removeAllViews();
        for (int position = 0; position < messages.size(); position++) {
            TLRPC.Message message = messages.get(position);
            TextView bubble = text(context, messageText(message.message), 16, 0xff000000);
            bubble.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(8), AndroidUtilities.dp(10), AndroidUtilities.dp(8));
            bubble.setMaxWidth(AndroidUtilities.dp(260));
            GradientDrawable background = new GradientDrawable();
            // Outgoing bubbles are green and on the right, incoming ones white and on the left.
            background.setColor(message.out ? 0xff95ec69 : Color.WHITE);
            background.setCornerRadius(AndroidUtilities.dp(6));
            bubble.setBackground(background);
            bubble.setOnClickListener(v -> openCard(message));
            int rowPosition = position;
            bubble.setOnLongClickListener(v -> {
                // The menu gets the message's list position; its removal callback drops the
                // message from the local list and redraws, without reloading.
                messageMenu.show(new MessageObject(currentAccount, message, false, false), rowPosition, this::onMessageAction, () -> {
                    messages.remove(message);
                    renderMessages();
                });
                return true;
            });
            messageList.addView(bubble, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    message.out ? Gravity.RIGHT : Gravity.LEFT, 12, 4, 12, 4));
        }
        // Posted so it runs after this pass, then scrolls to the last bubble.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    // Card messages show what they carry; anything else shows its text.
    private static String messageText(String raw) {
        String summary = null;
        FinanceOrderPayload order = FinanceOrderPayload.parse(raw);
        TransferPayload transfer = TransferPayload.parse(raw);
        RedPacketPayload redPacket = RedPacketPayload.parse(raw);
        // Precedence is finance order, then a transfer with an amount, then a red packet.
        if (order != null) {
            summary = order.amountDisplay() + StringDecoder.decodeString("").intern() + GatNativeChat.orderTitle(order.isWithdraw(), "");
        } else if (transfer != null && !TextUtils.isEmpty(transfer.amountDisplay)) {
            summary = transfer.amountDisplay + StringDecoder.decodeString("").intern() + transfer.targetName
                    + (transfer.hasUserMemo() ? StringDecoder.decodeString("").intern() + transfer.memo : "");
        } else if (redPacket != null) {
            summary = redPacket.greeting;
        }
        // An empty summary, such as a red packet without a greeting, falls back to the raw text;
        // null text shows as empty.
        return TextUtils.isEmpty(summary) ? (raw == null ? "" : raw) : summary;
    }

    // A transfer card opens the transfer's detail, a red packet card the packet (to open it, or its detail when the user sent it).
    private void openCard(TLRPC.Message message) {
        TransferPayload transfer = TransferPayload.parse(message.message);
        RedPacketPayload redPacket = RedPacketPayload.parse(message.message);
        // Transfers without an amount are skipped, as in messageText.
        if (transfer != null && !TextUtils.isEmpty(transfer.amountDisplay)) {
            // The peer id goes into the snapshot only for an outgoing transfer.
            presentFragment(new GatTransferActivity(GatTransferActivity.MODE_DETAIL).setTransferSnapshot("", transfer.amountDisplay,
                    message.out ? String.valueOf(peerId) : "", transfer.targetName, "", ""));
        } else if (redPacket != null && !TextUtils.isEmpty(redPacket.redPacketId)) {
            // A red packet opens only with an id; packets without one, finance orders and plain
            // text do nothing on click.
            int mode = GatNativeChat.redPacketInitialMode(false, !message.out, null, getUserConfig().getClientUserId());
            // The chat title is passed only for a received packet and left empty for one the user
            // sent.
            presentFragment(new GatRedPacketActivity(mode).setRedPacketSnapshot(redPacket.redPacketId, "", redPacket.greeting,
                    message.out ? "" : title(), "", ""));
        }
    }

    private void onMessageAction(GatNativeMessageMenu.NativeAction action, ArrayList<MessageObject> selected, int position) {
        // Only forward is handled here, and only the first selected message is forwarded.
        if (action == GatNativeMessageMenu.NativeAction.FORWARD && !selected.isEmpty() && getParentActivity() != null) {
            openForwardTargetPicker(getParentActivity(), selected.get(0));
        }
    }

    private void sendCurrentDraft(Context context) {
        // The draft is trimmed; blank text or a send already in flight does nothing.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (TextUtils.isEmpty(text) || sending) {
            return;
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId());
        if (peer == null) {
            // Without an input peer a toast is shown and the draft stays in the box.
            toast(context, StringDecoder.decodeString("").intern());
            return;
        }
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.no_webpage = true;
        request.clear_draft = true;
        request.random_id = Utilities.random.nextLong();
        sending = true;
        boolean refocus = input.hasFocus();
        // The box is cleared before the answer arrives; onDraftSent puts the text back on failure.
        input.setText("");
        // The callback is given the dialog, text, kind, refocus flag, new send generation, failure
        // text, context and conversation id, the values onDraftSent takes besides the answer.
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, new GatChatActivitySendDraftCallback(this, dialogId(), text,
                groupChat ? StringDecoder.decodeString("").intern() : StringDecoder.decodeString("").intern(), refocus, ++sendGeneration,
                StringDecoder.decodeString("").intern(), context, String.valueOf(peerId)));
    }

    void onDraftSent(long dialogId, String text, String kind, boolean refocus, int generation,
            String failureText, Context context, String conversationId, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != sendGeneration || isFinished) {
                return;
            }
            sending = false;
            if (error != null || response == null) {
                // The draft is restored only if the box is still empty, so text typed since then
                // is kept.
                if (input != null && input.length() == 0) {
                    input.setText(text);
                }
                // Passes the error text, or null when the answer was simply empty, to
                // GatUserMessage.forDisplay together with failureText.
                toast(context, GatUserMessage.forDisplay(error != null ? error.text : null, failureText));
                return;
            }
            // A dialog the user had removed from the chat list comes back once they write in it.
            new GatProtocolRepository().restoreChatDialog(kind, conversationId, 0L, Math.abs(dialogId), null);
            // A negative dialog id means a group, whose positive peer id is remembered.
            if (dialogId < 0) {
                GatChatListActivity.rememberRecentlyTouchedGroupPeer(currentAccount, -dialogId);
            } else {
                GatChatListActivity.rememberRecentlyTouchedPrivatePeer(currentAccount, dialogId);
            }
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            if (refocus && input != null) {
                input.requestFocus();
            }
            // Fetches again so the sent message shows as the server has it.
            loadHistory();
        });
    }

    private void openForwardTargetPicker(Context context, MessageObject message) {
        // A forward still waiting for answers blocks opening another picker.
        if (forwardSubmitting) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(StringDecoder.decodeString("").intern(), true);
        DialogsActivity picker = new DialogsActivity(args);
        picker.setCurrentAccount(currentAccount);
        picker.setDelegate(new GatChatActivityForwardTargetDelegate(this, context, message));
        presentFragment(picker);
    }

    boolean onForwardTargetsPicked(Context context, MessageObject message, DialogsActivity picker,
            ArrayList dialogs, CharSequence comment, boolean param, boolean notify, int scheduleDate, int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        // Refused while a forward is in flight or when nothing was picked.
        if (forwardSubmitting || dialogs == null || dialogs.isEmpty()) {
            return false;
        }
        ArrayList<MessagesStorage.TopicKey> targets = new ArrayList<>();
        for (Object dialog : dialogs) {
            // Only topic keys with a non-zero dialog id are kept; other entries are skipped.
            if (dialog instanceof MessagesStorage.TopicKey && ((MessagesStorage.TopicKey) dialog).dialogId != 0) {
                targets.add((MessagesStorage.TopicKey) dialog);
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        // If any target is a chat dialog, the whole batch, private targets included, waits for the
        // permission check.
        boolean groupTarget = false;
        for (MessagesStorage.TopicKey target : targets) {
            groupTarget |= DialogObject.isChatDialog(target.dialogId);
        }
        if (!groupTarget) {
            forwardSelectedMessage(context, picker, message, targets, comment, notify, scheduleDate, scheduleRepeatPeriod);
            // A private-only batch is forwarded at once and the pick returns true.
            return true;
        }
        // a group takes the message only where the user may still send there
        if (forwardPermissions != null && forwardPermissions.isPending()) {
            return false;
        }
        ArrayList<MessageObject> selected = new ArrayList<>();
        selected.add(message);
        // The check runs on the picker with these targets and the one message; its callback
        // forwards only when consume() returns true.
        forwardPermissions = new GatForwardPermissions(picker, picker, targets, selected, !TextUtils.isEmpty(comment), permissions -> {
            if (permissions.consume()) {
                forwardSelectedMessage(context, picker, message, targets, comment, notify, scheduleDate, scheduleRepeatPeriod);
            }
        });
        forwardPermissions.start();
        // Returns false while the check runs; forwarding, if any, starts from its callback.
        return false;
    }

    private void forwardSelectedMessage(Context context, DialogsActivity picker, MessageObject message, ArrayList<MessagesStorage.TopicKey> targets,
                                        CharSequence comment, boolean notify, int scheduleDate, int scheduleRepeatPeriod) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.InputPeer source = controller.getInputPeer(dialogId());
        // One-element arrays let every target's callback share the success count, the pending
        // count and the first error.
        int[] success = new int[]{0};
        // Pending starts at the number of targets and each answer takes one off; the answer that
        // brings it to 0 reports the outcome.
        int[] pending = new int[]{targets.size()};
        String[] firstError = new String[1];
        // Set before any request goes out, so a pick made while answers arrive is refused.
        forwardSubmitting = true;
        for (MessagesStorage.TopicKey target : targets) {
            TLRPC.TL_messages_forwardMessages request = new TLRPC.TL_messages_forwardMessages();
            request.from_peer = source;
            request.to_peer = controller.getInputPeer(target.dialogId);
            // One request per target, each forwarding the single message with its own random id.
            request.id.add(message.getId());
            request.random_id.add(Utilities.random.nextLong());
            request.silent = !notify;
            // A non-zero schedule date is sent together with bit 10 of flags, value 1024.
            if (scheduleDate != 0) {
                request.schedule_date = scheduleDate;
                request.flags |= 1 << 10;
            }
            ConnectionsManager.getInstance(currentAccount).sendRequest(request, new GatChatActivityForwardCallback(this, success, comment, target,
                    notify, scheduleDate, scheduleRepeatPeriod, firstError, pending, context, picker, targets.size()));
        }
    }

    // One target's answer; the outcome is reported once every target has answered.
    void onMessageForwarded(int[] success, CharSequence comment, MessagesStorage.TopicKey target,
            boolean notify, int scheduleDate, int scheduleRepeatPeriod, String[] firstError, int[] pending, Context context, DialogsActivity picker,
            int total, TLObject response, TLRPC.TL_error error) {
        // Handled on the UI thread, so the shared counters change on one thread only.
        AndroidUtilities.runOnUIThread(() -> {
            if (error == null && response != null) {
                success[0]++;
                // A comment goes as a separate message to each target whose forward succeeded,
                // without waiting for or checking its answer.
                if (!TextUtils.isEmpty(comment)) {
                    TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
                    request.peer = MessagesController.getInstance(currentAccount).getInputPeer(target.dialogId);
                    request.message = comment.toString();
                    request.random_id = Utilities.random.nextLong();
                    request.silent = !notify;
                    ConnectionsManager.getInstance(currentAccount).sendRequest(request, null);
                }
            } else if (firstError[0] == null) {
                // Only the first failure's text is kept for the final toast.
                firstError[0] = GatUserMessage.forDisplay(error != null ? error.text : null, StringDecoder.decodeString("").intern());
            }
            if (--pending[0] > 0) {
                return;
            }
            forwardSubmitting = false;
            // With no success the picker stays open and the first error is shown.
            if (success[0] == 0) {
                toast(context, firstError[0]);
                return;
            }
            picker.finishFragment();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            // Full success shows a fixed text; partial success shows the counts, so two of three
            // targets show 2, a fixed separator and 3.
            toast(context, success[0] == total ? StringDecoder.decodeString("").intern()
                    : success[0] + StringDecoder.decodeString("").intern() + total);
            loadHistory();
        });
    }

    private static ImageView icon(Context context, int resId) {
        ImageView view = new ImageView(context);
        // Centred inside its bounds without upscaling.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setImageResource(resId);
        return view;
    }

    private static TextView text(Context context, String value, float sizeDp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(color);
        return view;
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
