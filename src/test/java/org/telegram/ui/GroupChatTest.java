package org.telegram.ui;

import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatGroupMutePush;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.StandInServer;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The group room, behind the login, in a group that the server stand-in holds for Ada (owner) and Bo. The
 *  app's "create a group" can't make one (GroupsTest), so the server makes it as the backend would, and Bo's message
 *  reaches it through the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    static final String GREETING = "hello all";
    private TLRPC.User ada;
    private TLRPC.User bo;
    private TLRPC.Chat chat;
    private ActionBarLayout layout;

    @Before
    public void aGroupWithAMessage() {
        ada = TestAccounts.register("13800002001", "Ada", "secret1");
        bo = TestAccounts.register("13800002002", "Bo", "secret2");
        chat = group(ada, bo, GREETING);
        TestAccounts.logIn(ada);
        layout = (ActionBarLayout) TestAccounts.field(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "actionBarLayout");
        idle(300);
    }

    @After
    public void forget() {
        TestAccounts.reset();
    }

    /** The server makes a group of owner and member (as the backend would), and the member sends text to it. */
    static TLRPC.Chat group(TLRPC.User owner, TLRPC.User member, String text) {
        StandInServer server = StandInServer.getInstance();
        TLRPC.Chat chat = server.chats.create(server, owner.id, "Club", member.id);
        ConnectionsManager.getInstance(0).setUserId(member.id);
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = new TLRPC.TL_inputPeerChat();
        req.peer.chat_id = chat.id;
        req.message = text;
        req.random_id = 7;
        request(req);
        MessagesController.getInstance(0).cleanup();
        return chat;
    }

    static TLObject request(TLObject req) {
        TLObject[] reply = new TLObject[1];
        ConnectionsManager.getInstance(0).sendRequest(req, (response, error) -> reply[0] = response);
        ShadowLooper.idleMainLooper();
        return reply[0];
    }

    /** The group's messages on the server, as the logged-in account reads them. */
    static int serverHistory(long chatId) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = new TLRPC.TL_inputPeerChat();
        req.peer.chat_id = chatId;
        return ((TLRPC.messages_Messages) request(req)).messages.size();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new AssertionError(name);
    }

    /** The friends tab's my-groups page lists the group from the dialogs and its row opens the room. */
    static GatGroupChatActivity openRoom(ActionBarLayout layout) {
        MainTabsActivity tabs = (MainTabsActivity) layout.getFragmentStack().get(0);
        GatBottomTabBar bar = (GatBottomTabBar) TestAccounts.field(tabs, "tabBar");
        ((ViewGroup) bar.getChildAt(0)).getChildAt(4).performClick();
        idle(300);
        layout.getLastFragment().presentFragment(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_GROUPS));
        idle(300);
        ScrollView scroll = (ScrollView) TestAccounts.field(layout.getLastFragment(), "groupRowsScroll");
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).performClick();
        idle(3000);
        return (GatGroupChatActivity) layout.getLastFragment();
    }

    /** The room reads the group's history from the server (Bo's message shows). Sending is refused before any
     *  request: the echoed group profile puts `true` in the member status (applyGroupProfileData reads optString("")),
     *  which isGroupAccessBlocked compares with the blank "normal" status. */
    @Test
    public void roomReadsTheHistoryButTheEchoedStatusBlocksSending() throws Exception {
        GatGroupChatActivity room = openRoom(layout);
        List<?> messages = (List<?>) TestAccounts.field(room, "groupMessages");
        assertEquals(1, messages.size());
        assertEquals(GREETING, TestAccounts.field(messages.get(0), "content"));
        assertEquals("true", TestAccounts.field(room, "groupMemberStatus"));
        assertFalse((Boolean) call(room, "canSendCurrentGroupMessage"));
        java.lang.reflect.Field draft = GatGroupChatActivity.class.getDeclaredField("draftText");
        draft.setAccessible(true);
        draft.set(room, "hi @Bo");
        call(room, "sendCurrentDraft", room.getParentActivity());
        idle(1000);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(1, serverHistory(chat.id));
    }

    /** The long-press menu and the role the room reads from the server: Ada owns the group (the server's chat says creator), so Bo's
     *  message opens a managing menu (mode 2); Bo, a member, gets a plain one for his own (mode 6). Both are the image
     *  menus: a text's blank message type equals the blank image type (GroupMessageItem.isImage). Every menu item
     *  carries a blank action and onLongPressMenuClicked takes the first match, "set the sender as admin": copy, quote,
     *  forward, collect, save, pin, delete, recall, transcribe and report are never reached. That one refuses with a
     *  toast: the sender's role is blank, the owner's role too (validGroupRoleTarget), so no request goes out. */
    @Test
    public void everyLongPressItemSetsTheSenderAsAdmin() throws Exception {
        GatGroupChatActivity room = openRoom(layout);
        Object item = ((List<?>) TestAccounts.field(room, "groupMessages")).get(0);
        assertEquals(2, call(room, "longPressModeForMessage", item));
        java.lang.reflect.Field selected = GatGroupChatActivity.class.getDeclaredField("selectedMessageId");
        selected.setAccessible(true);
        selected.set(room, TestAccounts.field(item, "messageId"));
        ShadowToast.reset();
        call(room, "onLongPressMenuClicked", room.getParentActivity(), "");
        idle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse((Boolean) TestAccounts.field(room, "bizActionSubmitting"));
        assertFalse(((java.util.Map<?, ?>) TestAccounts.field(room, "groupMemberRoleLabels")).containsKey(bo.id));

        MessagesController.getInstance(0).cleanup();
        TestAccounts.logIn(bo);
        MessagesController.getInstance(0).loadDialogs(0, 0, 100, true);
        idle(300);
        GatNativeChat.openGroup(room, "", chat.id, "Club");
        idle(3000);
        GatGroupChatActivity boRoom = (GatGroupChatActivity) layout.getLastFragment();
        assertEquals(6, call(boRoom, "longPressModeForMessage", ((List<?>) TestAccounts.field(boRoom, "groupMessages")).get(0)));
    }

    /** Photo, file, cards, red packet and transfer start from the more panel, whose items all carry a
     *  blank action; ensureGroupSendAllowedForPanel refuses them first (the echoed status blocks sending). The group
     *  emoji catalogue loads from the echo and is empty. */
    @Test
    public void morePanelItemsAreRefusedWhileSendingIsBlocked() throws Exception {
        GatGroupChatActivity room = openRoom(layout);
        ShadowToast.reset();
        call(room, "onMoreItemClicked", room.getParentActivity(), "");
        assertEquals(1, ShadowToast.shownToastCount());
        assertSame(room, layout.getLastFragment());
        call(room, "loadGroupChatEmojiCatalog", true);
        idle(300);
        assertTrue((Boolean) TestAccounts.field(room, "groupChatEmojiCatalogLoaded"));
        assertTrue(((List<?>) TestAccounts.field(room, "groupCustomChatEmojis")).isEmpty());
    }

    /** The group red packet form (as openRedPacketEntry opens it) refuses any amount before the payment
     *  password: normalizeAmountForSubmit formats with a blank pattern and gets "", read as no amount. */
    @Test
    public void groupRedPacketRefusesEveryAmount() throws Exception {
        GatRedPacketActivity packet = new GatRedPacketActivity(GatRedPacketActivity.MODE_GROUP_SEND_NORMAL)
                .setGroupContext(String.valueOf(chat.id), chat.id, "Club", 2);
        layout.getLastFragment().presentFragment(packet);
        idle(500);
        ((android.widget.EditText) TestAccounts.field(packet, "amountInput")).setText("5");
        ShadowToast.reset();
        call(packet, "sendRedPacket", packet.getParentActivity(), false);
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse((Boolean) TestAccounts.field(packet, "submitting"));
        assertNull(packet.getVisibleDialog());
    }

    /** A bot's draw card needs a protocol number and a text under keys that are both blank: none parses. */
    @Test
    public void noBotDrawCardParses() {
        assertNull(GatGroupBotCard.parse("1234567{\"\":1}"));
        assertNull(GatGroupBotCard.parse("1234567{\"\":\"draw\"}"));
    }

    /** Recall and clear (GatGroupMessageDeletion): in a group the account is in, the server's answer decides; the echo's
     *  type `true` is no allowed type, so it is denied. record() keeps only known types and stores a blank one, which
     *  canDelete then finds allowed. Outside an active group it is allowed at once. */
    @Test
    public void recallIsDeniedInAnActiveGroupAndAllowedOutsideOne() {
        boolean[] outcome = new boolean[2];
        GatGroupMessageDeletion.authorize(0, -chat.id, () -> true, () -> outcome[0] = true, () -> outcome[1] = true);
        idle(300);
        assertFalse(outcome[0]);
        assertTrue(outcome[1]);
        assertTrue(GatGroupMessageDeletion.canDelete(0, -chat.id));
        MessagesController.getInstance(0).getChat(chat.id).left = true;
        GatGroupMessageDeletion.authorize(0, -chat.id, () -> true, () -> outcome[0] = true, null);
        assertTrue(outcome[0]);
    }

    /** A mute push names the group in its payload; the blank pattern matches no real payload, so nothing reaches
     *  the screens (and the room doesn't observe gatGroupMemberMuteChanged at all). */
    @Test
    public void aMutePushMatchesNoPayload() {
        List<Object[]> posted = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> posted.add(args);
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.gatGroupMemberMuteChanged);
        GatGroupMutePush.receive(0, "{\"chat_id\":" + chat.id + "}");
        idle(100);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.gatGroupMemberMuteChanged);
        assertTrue(posted.isEmpty());
    }
}
