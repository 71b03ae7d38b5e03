/*
 * Tests private chats end to end under Robolectric. Two accounts are registered before each test
 * and forgotten after it. Server state is set up and checked with typed TL requests sent in a
 * chosen user's session through ask, which say and history build on. The UI is driven through a
 * LaunchActivity built after logging in: touches, dialog item picks and button presses, each
 * followed by running the main looper. The shared layout and launch fields are set only by start,
 * so every helper that reads the chat list needs start to have run first. Because ask logs in as
 * the user it is given, a test that calls it and then goes back to the UI logs in again as the
 * user whose screen it is using.
 */
package org.telegram.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.TestAccounts.field;

/** Private chats from the start behind the login, two accounts writing to each other. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {
    /**
     * Fresh accounts for each test; their ids serve as both dialog ids and peer ids throughout.
     */
    private TLRPC.User ann;
    private TLRPC.User bea;
    /**
     * Set by start and valid until the next start; helpers that reach into the chat list or the
     * last fragment read them.
     */
    private ActionBarLayout layout;
    private LaunchActivity launch;

    /**
     * Runs before every test, so each test begins with exactly these two accounts and any extra
     * ones it registers itself.
     */
    @Before
    public void registerTwo() {
        ann = TestAccounts.register("13900000001", "Ann", "secret1");
        bea = TestAccounts.register("13900000002", "Bea", "secret2");
    }

    /**
     * Clears what TestAccounts holds after each test, so accounts and messages never carry over to
     * the next one.
     */
    @After
    public void forget() {
        TestAccounts.reset();
    }

    // helpers

    private static void idle() {
        // Advances the main looper's clock by 300 ms and runs the tasks that come due, so short
        // delayed posts finish before the next assertion.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * The login comes before the activity is built, so LaunchActivity opens behind the login in
     * that user's session; setup takes it through create, start and resume.
     */
    private void start(TLRPC.User user) {
        TestAccounts.logIn(user);
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        layout = (ActionBarLayout) field(launch, "actionBarLayout");
        idle();
    }

    private GatChatListActivity chatList() {
        // The chat list is the first page of the fragment at the bottom of the stack.
        return (GatChatListActivity) ((Object[]) field(layout.getFragmentStack().get(0), "pages"))[0];
    }

    @SuppressWarnings("unchecked")
    private ArrayList<GatChatListActivity.ChatRowData> rows() {
        // visibleRows holds the rows after the search filter is applied, so a search narrows what
        // this returns.
        return (ArrayList<GatChatListActivity.ChatRowData>) field(chatList(), "visibleRows");
    }

    private View rowView(int position) {
        LinearLayout list = (LinearLayout) field(chatList(), "list");
        // Row views are the last rows().size() children of the list, and any children before them
        // are skipped. With 5 children and 3 rows, position 0 maps to child 2.
        return list.getChildAt(list.getChildCount() - rows().size() + position);
    }

    private static void touch(View view, int action) {
        // The event is dispatched rather than clicked, so the row's own touch handling sees it; it
        // lands at (5, 5) with zero event times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    /**
     * A tap is a DOWN followed by an UP on the same row, then an idle so the chat it opens is
     * presented.
     */
    private void tapRow(int position) {
        touch(rowView(position), MotionEvent.ACTION_DOWN);
        touch(rowView(position), MotionEvent.ACTION_UP);
        idle();
    }

    /**
     * Only a DOWN is sent. The 800 ms of looper time lets the long-press timeout fire, and no UP
     * follows.
     */
    private void longPressRow(int position) {
        touch(rowView(position), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
    }

    private static AlertDialog dialog() {
        // pickItem and press both act on the most recently shown dialog, so they must run while
        // the wanted dialog is still the latest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickItem(int index) {
        // Menu items are the children of the first child of the dialog content, and index follows
        // their order on screen.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(index).performClick();
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private GatChatActivity openChatWith(TLRPC.User peer) {
        // Opens the chat directly through GatNativeChat instead of through a row, then takes the
        // top fragment to be the chat.
        GatNativeChat.openPrivate(chatList(), peer.id, String.valueOf(peer.id), "", "");
        idle();
        return (GatChatActivity) layout.getLastFragment();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<TLRPC.Message> shown(GatChatActivity chat) {
        return (ArrayList<TLRPC.Message>) field(chat, "messages");
    }

    private static void write(GatChatActivity chat, String text) {
        // The send button is the second child of the input's parent; a click on it sends whatever
        // text the field holds.
        EditText input = (EditText) field(chat, "input");
        input.setText(text);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        idle();
    }

    /** What the server holds for the user: a typed request sent in the user's session. */
    private static TLObject ask(TLRPC.User user, TLObject request) {
        // This switches the selected account to user, and the login stays in effect after the call
        // returns.
        TestAccounts.logIn(user);
        TLObject[] reply = new TLObject[1];
        // The callback stores the response, or the error when there is none; idle lets it run.
        // reply[0] stays null if no callback comes during the idle.
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> reply[0] = response != null ? response : error);
        idle();
        return reply[0];
    }

    /**
     * Sends text from one account to another straight on the server, with no UI involved.
     */
    private static void say(TLRPC.User from, TLRPC.User to, String text) {
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = inputPeer(to);
        request.message = text;
        ask(from, request);
    }

    private static TLRPC.InputPeer inputPeer(TLRPC.User user) {
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = user.id;
        return peer;
    }

    /**
     * Returns the texts as owner sees them with peer.
     */
    private static ArrayList<String> history(TLRPC.User owner, TLRPC.User peer) {
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = inputPeer(peer);
        ArrayList<String> texts = new ArrayList<>();
        for (TLRPC.Message message : ((TLRPC.messages_Messages) ask(owner, request)).messages) {
            // Each text is inserted at the front, so the list is in the reverse of the reply's
            // order.
            texts.add(0, message.message);
        }
        return texts;
    }

    // The chat list

    @Test
    public void chatListShowsPeerLastMessageAndUnreadAndSearches() {
        // Both messages are sent before Ann's UI starts, so her list must show Bea's row with the
        // later text as preview and 2 unread.
        say(bea, ann, "first");
        say(bea, ann, "lunch?");
        start(ann);
        assertEquals(1, rows().size());
        GatChatListActivity.ChatRowData row = rows().get(0);
        assertEquals(bea.id, row.dialogId);
        assertEquals("Bea", row.title);
        assertEquals("lunch?", row.preview);
        assertEquals(2, row.unread);

        // The search field is the second child of the list's grandparent.
        EditText search = (EditText) ((ViewGroup) ((LinearLayout) field(chatList(), "list")).getParent().getParent()).getChildAt(1);
        search.setText("nothing like it");
        idle();
        assertTrue(rows().isEmpty());
        // The row's title is "Bea" and its preview is "lunch?", so "lun" brings the row back only
        // through a match on the preview text.
        search.setText("lun");
        idle();
        assertEquals(1, rows().size());
    }

    @Test
    public void rowActionsPinMuteAndMarkRead() {
        TLRPC.User cai = TestAccounts.register("13900000003", "Cai", "secret3");
        say(bea, ann, "from Bea");
        say(cai, ann, "from Cai");
        start(ann);
        // Cai wrote last, so Cai's row comes first before any action.
        assertEquals(cai.id, rows().get(0).dialogId);

        // Long-press on Bea's row, then item 0 (pin); the pinned row must move above Cai's.
        longPressRow(1);
        pickItem(0);
        assertEquals(bea.id, rows().get(0).dialogId);
        assertTrue(rows().get(0).pinned);
        // The first slot of the stored dialog state carries bit 2 once the dialog is pinned.
        assertTrue((GatChatListActivity.dialogState(0, bea.id)[0] & 2) != 0);

        longPressRow(0);
        // Item 1 mutes the row, which stays first because it is pinned.
        pickItem(1);
        assertTrue(rows().get(0).muted);

        longPressRow(0);
        // Item 2 marks the row read.
        pickItem(2);
        assertEquals(0, rows().get(0).unread);
        // The reload on resume must keep Bea's unread at 0 while Cai's stays at 1, so the read
        // mark holds beyond the on-screen row.
        chatList().onResume();
        idle();
        assertEquals(0, rows().get(0).unread);
        assertEquals(1, rows().get(1).unread);
    }

    @Test
    public void deleteRowRemovesItsHistoryUntilANewMessage() throws InterruptedException {
        TLRPC.User cai = TestAccounts.register("13900000003", "Cai", "secret3");
        say(bea, ann, "from Bea");
        say(cai, ann, "from Cai");
        start(ann);
        longPressRow(0);
        // Row 0 is Cai's; item 3 deletes it and the positive button confirms.
        pickItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows().size());
        assertEquals(bea.id, rows().get(0).dialogId);
        // The delete works only on Ann's side: her history with Cai is empty while Cai still has
        // his one message.
        assertTrue(history(ann, cai).isEmpty());
        assertEquals(1, history(cai, ann).size());
        // a message after the removal (a second later: the list keeps server seconds) brings the row back
        Thread.sleep(1000);
        say(cai, ann, "still there?");
        // say left Cai logged in, so Ann logs in again before her list reloads.
        TestAccounts.logIn(ann);
        chatList().onResume();
        idle();
        assertEquals(2, rows().size());
    }

    @Test
    public void deleteRowRemovesAllOfALongHistory() {
        // A long history of 101 messages, all of which must be gone after one delete.
        for (int i = 0; i < 101; i++) {
            say(bea, ann, "message " + i);
        }
        start(ann);
        longPressRow(0);
        pickItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        assertTrue(history(ann, bea).isEmpty());
    }

    /**
     * Clearing the whole list runs GatChatHistoryClearSession; it stops where it reads the peer snapshot that the biz
     * reply can't carry (its list key is blank and holds true): it reports the failure and nothing is cleared.
     */
    @Test
    public void clearTheWholeListStopsAtTheSnapshotAndClearsNothing() {
        say(bea, ann, "keep me");
        start(ann);
        // The list actions button is the second child of the first child of the list's
        // grandparent.
        View actions = ((ViewGroup) ((ViewGroup) ((ViewGroup) ((LinearLayout) field(chatList(), "list")).getParent().getParent())
                .getChildAt(0))).getChildAt(1);
        actions.performClick();
        idle();
        // Item 1 of the actions menu clears the whole list once the positive button confirms.
        pickItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // The session field is null again afterwards, and the row and Ann's server history are
        // both unchanged.
        assertNull(field(chatList(), "clearSession"));
        assertEquals(1, rows().size());
        assertEquals(1, history(ann, bea).size());
    }

    // Open, read, send, and the other side

    @Test
    public void sendFromProfileArrivesOnPeersListAndOpensFromTheRow() {
        start(ann);
        GatChatActivity chat = openChatWith(bea);
        // Sent from a chat opened by peer id; the message must show as outgoing straight away.
        write(chat, "hello Bea");
        assertEquals(1, shown(chat).size());
        assertEquals("hello Bea", shown(chat).get(0).message);
        assertTrue(shown(chat).get(0).out);
        chat.finishFragment();
        idle();
        // After the chat closes, Ann's list row shows the sent text as its preview.
        assertEquals("hello Bea", rows().get(0).preview);

        // From here the same UI shows Bea's list, with Ann's row unread.
        TestAccounts.logIn(bea);
        idle();
        GatChatListActivity.ChatRowData row = rows().get(0);
        assertEquals(ann.id, row.dialogId);
        assertEquals("hello Bea", row.preview);
        assertEquals(1, row.unread);

        // Opening the row reads the chat. The server must then show 0 unread for Bea, and Ann's
        // read_outbox_max_id must reach her top message.
        tapRow(0);
        GatChatActivity beaChat = (GatChatActivity) layout.getLastFragment();
        assertEquals(ann.id, (long) (Long) field(beaChat, "peerId"));
        assertEquals("hello Bea", shown(beaChat).get(0).message);
        assertFalse(shown(beaChat).get(0).out);
        TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) ask(bea, new TLRPC.TL_messages_getDialogs());
        assertEquals(0, dialogs.dialogs.get(0).unread_count);
        dialogs = (TLRPC.messages_Dialogs) ask(ann, new TLRPC.TL_messages_getDialogs());
        assertEquals(dialogs.dialogs.get(0).top_message, dialogs.dialogs.get(0).read_outbox_max_id);
    }

    @Test
    public void emptyDraftIsNotSentAndAFailedSendKeepsTheText() {
        start(ann);
        GatChatActivity chat = openChatWith(bea);
        // A draft of spaces only is neither shown nor sent to the server.
        write(chat, "   ");
        assertTrue(shown(chat).isEmpty());
        assertTrue(history(ann, bea).isEmpty());

        // the server no longer knows the session: the send is refused
        TestAccounts.reset();
        // The registrations are wiped, so the login that follows carries a session the server
        // refuses.
        TestAccounts.logIn(ann);
        write(chat, "lost");
        // After the refused send the text is still in the input, ready to be sent again.
        assertEquals("lost", ((EditText) field(chat, "input")).getText().toString());
    }

    // Forward and delete

    private void longPressMessage(GatChatActivity chat, int position) {
        ((LinearLayout) field(chat, "messageList")).getChildAt(position).performLongClick();
        // Waits for the message menu opened by the long click to show.
        idle();
    }

    private GatChatActivity openRowOf(TLRPC.User peer) {
        // Taps every row whose dialog id matches the peer. If none matches, the top fragment is
        // returned unchanged and the cast fails.
        for (int i = 0; i < rows().size(); i++) {
            if (rows().get(i).dialogId == peer.id) {
                tapRow(i);
            }
        }
        return (GatChatActivity) layout.getLastFragment();
    }

    @Test
    public void forwardAMessageToAnotherChat() {
        TLRPC.User cai = TestAccounts.register("13900000003", "Cai", "secret3");
        say(bea, ann, "pass it on");
        say(cai, ann, "hi Ann");
        start(ann);
        GatChatActivity chat = openRowOf(bea);
        longPressMessage(chat, 0);
        // Item 1 of the message menu opens a DialogsActivity to pick a target.
        pickItem(1);
        DialogsActivity picker = (DialogsActivity) layout.getLastFragment();
        LinearLayout targets = (LinearLayout) ((ViewGroup) picker.getFragmentView()).getChildAt(0);
        for (int i = 0; i < targets.getChildCount(); i++) {
            // Targets are TextViews whose text is the peer's id, so Cai's row is the one that
            // reads his id.
            if (String.valueOf(cai.id).equals(((android.widget.TextView) targets.getChildAt(i)).getText().toString())) {
                targets.getChildAt(i).performClick();
            }
        }
        idle();
        // The picker finishes after forwarding. Index 1 of the reversed history holds the
        // forwarded text, placed after "hi Ann", on both sides.
        assertTrue(picker.isFinished);
        assertEquals("pass it on", history(cai, ann).get(1));
        assertEquals("pass it on", history(ann, cai).get(1));
    }

    /** A group target is checked first: one the user isn't in (unknown here, or left) takes nothing. */
    @Test
    public void forwardToAGroupTheUserMayNotWriteToIsRefused() {
        say(bea, ann, "keep it here");
        start(ann);
        GatChatActivity chat = openRowOf(bea);
        longPressMessage(chat, 0);
        pickItem(1);
        DialogsActivity picker = (DialogsActivity) layout.getLastFragment();
        DialogsActivity.DialogsActivityDelegate delegate = (DialogsActivity.DialogsActivityDelegate) field(picker, "delegate");
        // 500 is a chat this client does not know. 700 is known but marked as left.
        TLRPC.TL_chat left = new TLRPC.TL_chat();
        left.id = 700;
        left.left = true;
        org.telegram.messenger.MessagesController.getInstance(0).putChat(left, false);
        for (long chatId : new long[]{500, 700}) {
            ArrayList<org.telegram.messenger.MessagesStorage.TopicKey> keys = new ArrayList<>();
            // A group's dialog id is the negated chat id, as in TopicKey.of(-chatId, 0).
            keys.add(org.telegram.messenger.MessagesStorage.TopicKey.of(-chatId, 0));
            // For both groups the delegate returns false and the picker stays open.
            assertFalse(delegate.didSelectDialogs(picker, keys, null, false, true, 0, 0, null));
            idle();
            assertFalse(picker.isFinished);
        }
        // No dialog was created, so Ann still has only the one with Bea.
        assertEquals(1, ((TLRPC.messages_Dialogs) ask(ann, new TLRPC.TL_messages_getDialogs())).dialogs.size());
    }

    @Test
    public void deleteForMeAndForBothWhereAllowed() {
        say(bea, ann, "from Bea");
        say(ann, bea, "from Ann");
        // the server refuses to take back for both a message that the user didn't send
        TLRPC.TL_messages_deleteMessages revoke = new TLRPC.TL_messages_deleteMessages();
        revoke.revoke = true;
        // Message 1 is the first one sent, which was Bea's. Ann may not revoke it, so the server
        // answers with a 403 error.
        revoke.id.add(1);
        assertEquals(403, ((TLRPC.TL_error) ask(ann, revoke)).code);
        start(ann);
        GatChatActivity chat = openRowOf(bea);
        assertEquals(2, shown(chat).size());
        // Message 0 is Bea's. Item 2 deletes it, and the dialog has no neutral (for both) button
        // because Ann did not send it.
        longPressMessage(chat, 0);
        pickItem(2);
        assertNull(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shown(chat).size());
        assertEquals("from Ann", history(ann, bea).get(0));
        // Deleting for Ann alone leaves Bea with both messages.
        assertEquals(2, history(bea, ann).size());

        // history left Bea logged in, so Ann logs in again before using her chat.
        TestAccounts.logIn(ann);
        longPressMessage(chat, 0);
        pickItem(2);
        // The remaining message is Ann's own, so the neutral button deletes it for both and Bea
        // keeps only her own.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shown(chat).isEmpty());
        assertEquals(1, history(bea, ann).size());
        assertEquals("from Bea", history(bea, ann).get(0));
    }

    // Chat info

    private GatChatInfoActivity openInfo(GatChatActivity chat) {
        // The info button is the fourth child of the chat's top bar, which is the fragment view's
        // first child.
        ViewGroup bar = (ViewGroup) ((ViewGroup) chat.getFragmentView()).getChildAt(0);
        bar.getChildAt(3).performClick();
        idle();
        return (GatChatInfoActivity) layout.getLastFragment();
    }

    private static ArrayList<View> clearRows(GatChatInfoActivity info) {
        ArrayList<View> rows = new ArrayList<>();
        ViewGroup root = (ViewGroup) field(info, "root");
        for (int i = 0; i < root.getChildCount(); i++) {
            // The clear rows are the clickable FrameLayouts among the root's children; the tests
            // expect two, for me and for both.
            if (root.getChildAt(i) instanceof android.widget.FrameLayout && root.getChildAt(i).hasOnClickListeners()) {
                rows.add(root.getChildAt(i));
            }
        }
        return rows;
    }

    @Test
    public void chatInfoClearsThisChatForMeOrForBoth() {
        say(bea, ann, "one");
        say(ann, bea, "two");
        start(ann);
        GatChatActivity chat = openRowOf(bea);
        GatChatInfoActivity info = openInfo(chat);
        ArrayList<View> clear = clearRows(info);
        assertEquals(2, clear.size());
        clear.get(0).performClick();
        idle();
        // The first row clears for Ann only. The dialog state's cleared slot then holds a positive
        // value while Bea keeps both messages.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(GatChatListActivity.dialogState(0, bea.id)[GatChatListActivity.STATE_CLEARED] > 0);
        assertTrue(history(ann, bea).isEmpty());
        assertEquals(2, history(bea, ann).size());

        // A new message comes in from Bea, and Ann logs in again before the clear for both.
        say(bea, ann, "three");
        TestAccounts.logIn(ann);
        clear.get(1).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(history(ann, bea).isEmpty());
        assertTrue(history(bea, ann).isEmpty());
        info.finishFragment();
        // After the info screen closes, the chat's reload on resume must show nothing.
        chat.onResume();
        idle();
        assertTrue(shown(chat).isEmpty());
    }

    @Test
    public void chatInfoClearsALongChatForBothToTheEnd() {
        for (int i = 0; i < 101; i++) {
            say(bea, ann, "message " + i);
        }
        start(ann);
        GatChatInfoActivity info = openInfo(openRowOf(bea));
        // The second row clears the 101-message chat for both, and both sides must end up empty.
        clearRows(info).get(1).performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(history(ann, bea).isEmpty());
        assertTrue(history(bea, ann).isEmpty());
    }

    // A photo with the preview and the "send original" choice

    private void sendPhoto(GatChatActivity chat, java.io.File file, boolean original) throws InterruptedException {
        LinearLayout more = (LinearLayout) field(chat, "morePanel");
        // The more panel is made visible directly, and its second child starts the picker.
        more.setVisibility(View.VISIBLE);
        more.getChildAt(1).performClick();
        android.content.Intent picked = org.robolectric.Shadows.shadowOf(launch).getNextStartedActivity();
        // The picker is a GET_CONTENT intent; its result is fed back with the file's URI, as a
        // chosen image would be.
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, picked.getAction());
        org.robolectric.Shadows.shadowOf(launch).receiveResult(picked, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        idle();
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
        android.widget.CheckBox sendOriginal = null;
        // The send-original checkbox is taken from the first child group whose second child is a
        // CheckBox; none would leave it null.
        for (int i = 0; sendOriginal == null && i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewGroup && ((ViewGroup) content.getChildAt(i)).getChildAt(1) instanceof android.widget.CheckBox) {
                sendOriginal = (android.widget.CheckBox) ((ViewGroup) content.getChildAt(i)).getChildAt(1);
            }
        }
        sendOriginal.setChecked(original);
        press(AlertDialog.BUTTON_POSITIVE);
        // Waits on the real clock as well as on the looper before the send is checked.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void photoGoesAsPhotoOrAsTheOriginalFile() throws Exception {
        start(ann);
        // A 40×30 PNG written to the activity's cache directory.
        java.io.File file = new java.io.File(launch.getCacheDir(), "pic.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        GatChatActivity chat = openChatWith(bea);
        sendPhoto(chat, file, false);
        sendPhoto(chat, file, true);
        assertEquals(2, shown(chat).size());
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = inputPeer(ann);
        // Bea's reply in its raw order, not reversed.
        ArrayList<TLRPC.Message> received = ((TLRPC.messages_Messages) ask(bea, request)).messages;
        // Index 1 holds the first send, which went as a photo 40 wide. Index 0 holds the second, a
        // document whose size equals the file's length.
        assertEquals(40, received.get(1).media.photo.sizes.get(0).w);
        assertEquals(file.length(), received.get(0).media.document.size);
    }

    /** Personal emoji: GatPersonalEmoji takes the framework ChatActivity (GatPersonalEmoji:184), which the
     *  private chat (a BaseFragment) is not, so only a ChatActivity shows it (GatNativeChat.showCustomEmoji). There the
     *  add cell offers the import and starts the picker, but the chooser, shown with showDialog, closes the panel's
     *  dialog, whose dismissal destroys the panel (GatNativeChat:335), so the picked file is not taken. */
    @Test
    public void personalEmojiPanelOpensOnlyOnTheFrameworkChat() {
        start(ann);
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("", bea.id);
        // The peer's id is passed in the arguments of a framework ChatActivity, which is then
        // presented on the same layout.
        ChatActivity chat = new ChatActivity(args);
        layout.presentFragment(chat, false);
        idle();
        chat.getGatNativeChat().showCustomEmoji();
        android.app.Dialog panel = ShadowDialog.getLatestDialog();
        ViewGroup column = (ViewGroup) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.GridView) column.getChildAt(1)).performItemClick(null, 0, 0);
        assertFalse(panel.isShowing());
        // Item 1 of the chooser must start an activity for a result.
        pickItem(1);
        assertTrue(org.robolectric.Shadows.shadowOf(launch).getNextStartedActivityForResult() != null);
    }

    /** The more panel's red packet and transfer items open their send screens for the peer; a tap on a card
     *  opens the packet. With blank markers every text reads as a red packet card (its id is the text) and none as a
     *  transfer card (the blank memo marker takes the whole text), so only the red packet's card tap can be run. */
    @Test
    public void moneyItemsOpenForThePeerAndACardTapOpensThePacket() {
        // The one message Bea sends, whose text the card tap reads back as the packet id.
        say(bea, ann, "rp7");
        start(ann);
        GatChatActivity chat = openChatWith(bea);
        ViewGroup more = (ViewGroup) field(chat, "morePanel");
        // The more panel's third child opens the red packet send screen for Bea, with her id as a
        // string.
        more.getChildAt(2).performClick();
        idle();
        GatRedPacketActivity send = (GatRedPacketActivity) layout.getLastFragment();
        assertEquals(GatRedPacketActivity.MODE_SEND_NORMAL, field(send, "mode"));
        assertEquals(String.valueOf(bea.id), field(send, "peerId"));
        send.finishFragment();
        // The fourth child opens the transfer form for the same peer.
        more.getChildAt(3).performClick();
        idle();
        GatTransferActivity transfer = (GatTransferActivity) layout.getLastFragment();
        assertEquals(GatTransferActivity.MODE_FORM, field(transfer, "mode"));
        assertEquals(String.valueOf(bea.id), field(transfer, "targetUserId"));
        transfer.finishFragment();
        idle();
        ((LinearLayout) field(chat, "messageList")).getChildAt(0).performClick();
        idle();
        GatRedPacketActivity packet = (GatRedPacketActivity) layout.getLastFragment();
        // Tapping the first message card opens the packet ready to open, with the message text as
        // its id.
        assertEquals(GatRedPacketActivity.MODE_PSD_OPEN_READY, field(packet, "mode"));
        assertEquals("rp7", field(field(packet, "redPacket"), "redPacketId"));
    }
}
