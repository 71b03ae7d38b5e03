package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.TestAccounts.field;

/** The friends tab, add friend, requests, blacklist, profiles and my groups, behind the login with a second
 *  account in the server stand-in. Friend actions are biz requests whose keys are blank: the server echoes the body
 *  with the blank key set to true, so every list the screens read from a reply is missing (see each test). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private TLRPC.User ada;
    private TLRPC.User bo;
    private ActionBarLayout layout;

    @Before
    public void twoAccounts() {
        ada = TestAccounts.register("13800001001", "Ada", "secret1");
        bo = TestAccounts.register("13800001002", "Bo", "secret2");
        start(ada);
    }

    @After
    public void forget() {
        GatBlockedUsers.setBlocked(0, bo.id, false);
        GatBlockedUsers.setBlockedByPeer(0, bo.id, false);
        TestAccounts.reset();
    }

    private void start(TLRPC.User user) {
        TestAccounts.logIn(user);
        layout = (ActionBarLayout) TestAccounts.field(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "actionBarLayout");
        idle(300);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private BaseFragment top() {
        return layout.getLastFragment();
    }

    private GatFriendsActivity friendsTab() {
        MainTabsActivity tabs = (MainTabsActivity) layout.getFragmentStack().get(0);
        GatBottomTabBar bar = (GatBottomTabBar) field(tabs, "tabBar");
        ((ViewGroup) bar.getChildAt(0)).getChildAt(4).performClick();
        idle(300);
        return (GatFriendsActivity) ((BaseFragment[]) field(tabs, "pages"))[4];
    }

    private BaseFragment open(BaseFragment fragment, long ms) {
        top().presentFragment(fragment);
        idle(ms);
        return top();
    }

    /** The plain clickable views (touch areas) of a screen, in the order they were added. */
    private static List<View> touchAreas(ViewGroup root) {
        List<View> areas = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getClass() == View.class && child.isClickable()) {
                areas.add(child);
            }
        }
        return areas;
    }

    /** Tab 4 asks for the friends list; the echoed reply holds no list (GatFriendsActivity.loadFriendsPage reads
     *  data.optJSONArray("") and finds `true`), so the list ends empty, and search and open-a-chat have no row to act on.
     *  The dialog fallback (mutual contacts with presence) runs only when that reply fails or is late. */
    @Test
    public void friendsTabShowsTheEmptyListThatTheEchoedReplyLeaves() {
        GatFriendsActivity friends = friendsTab();
        assertFalse((Boolean) field(friends, "loadingFriends"));
        assertTrue(((List<?>) field(friends, "friendRows")).isEmpty());
        assertEquals(View.VISIBLE, ((View) field(friends, "emptyText")).getVisibility());
        ((EditText) field(friends, "searchInput")).setText("Bo");
        idle(3000);
        assertTrue(((List<?>) field(friends, "friendRows")).isEmpty());
        assertFalse((Boolean) field(friends, "friendFallbackActive"));
        assertEquals(View.VISIBLE, ((View) field(friends, "emptyText")).getVisibility());
    }

    /** "+" then the menu's add-friend item opens GatAddFriendActivity; searching Bo's id gets the echo, whose
     *  blank key holds `true`, not a user object: the screen says not found and offers no request button. Bo's requests
     *  page (every shortcut of the tab opens it, their labels being blank) gets no request list either. */
    @Test
    public void addFriendSearchFindsNoUserAndTheRequestsPageStaysUnloaded() {
        GatFriendsActivity friends = friendsTab();
        FrameLayout root = (FrameLayout) friends.getFragmentView();
        ((ViewGroup) root.getChildAt(2)).getChildAt(0).performClick();
        FrameLayout menu = (FrameLayout) field(friends, "menuOverlayLayer");
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        idle(100);
        GatAddFriendActivity add = (GatAddFriendActivity) top();
        ((EditText) field(add, "searchInput")).setText(String.valueOf(bo.id));
        idle(600);
        assertFalse((Boolean) field(add, "searching"));
        assertNull(field(add, "currentResult"));
        assertEquals(View.GONE, ((View) field(add, "resultLayer")).getVisibility());

        start(bo);
        ViewGroup shortcuts = (ViewGroup) field(friendsTab(), "shortcutGroup");
        shortcuts.getChildAt(5).performClick();
        idle(300);
        GatFriendSubpageActivity requests = (GatFriendSubpageActivity) top();
        assertEquals(GatFriendSubpageActivity.MODE_REQUESTS, field(requests, "mode"));
        assertFalse((Boolean) field(requests, "requestDataLoaded"));
        assertTrue(((List<?>) field(requests, "requestRows")).isEmpty());
    }

    /** The blacklist page gets no list (nothing to unblock). Bo's profile, opened as the chat info opens it: the
     *  echoed profile carries no user id (isProfileFor), so block and remark replies are not applied and the screen says
     *  so in a modal; the message button opens the private chat with Bo. */
    @Test
    public void blacklistIsEmptyAndTheProfileAppliesNoReplyButOpensTheChat() {
        friendsTab();
        GatFriendSubpageActivity blacklist = (GatFriendSubpageActivity) open(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_BLACKLIST), 300);
        assertFalse((Boolean) field(blacklist, "blacklistDataLoaded"));
        assertTrue(((List<?>) field(blacklist, "blacklistRows")).isEmpty());

        GatPersonalInfoActivity profile = (GatPersonalInfoActivity) open(new GatPersonalInfoActivity(0, bo.id)
                .setInitialProfile(String.valueOf(bo.id), "Bo", ""), 300);
        assertTrue(profile.getVisibleDialog().isShowing());
        profile.dismissCurrentDialog();
        List<View> areas = touchAreas((ViewGroup) field(profile, "root"));
        areas.get(2).performClick();
        idle(300);
        assertFalse((Boolean) field(profile, "blacklisted"));
        assertFalse(GatBlockedUsers.hidesPresence(0, bo.id));
        assertTrue(profile.getVisibleDialog().isShowing());
        profile.dismissCurrentDialog();

        touchAreas((ViewGroup) field(profile, "root")).get(1).performClick();
        AlertDialog remark = (AlertDialog) profile.getVisibleDialog();
        ((EditText) ((ViewGroup) field(remark, "customView")).getChildAt(0)).setText("Bobby");
        remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("", field(profile, "remarkName"));
        profile.dismissCurrentDialog();

        touchAreas((ViewGroup) field(profile, "root")).get(3).performClick();
        idle(300);
        assertEquals(GatChatActivity.class, top().getClass());
        assertNotNull(MessagesController.getInstance(0).getUser(bo.id));
    }

    /** A friend request from a group member's profile waits for the friendship to be known; the echoed profile never
     *  says (isProfileFor), so the button only loads the profile again and no request is offered. */
    @Test
    public void aGroupMembersProfileOffersNoRequestWhileFriendshipIsUnknown() {
        friendsTab();
        GatPersonalInfoActivity profile = (GatPersonalInfoActivity) open(new GatPersonalInfoActivity(1, bo.id).setFromGroup(true), 300);
        profile.dismissCurrentDialog();
        List<View> areas = touchAreas((ViewGroup) field(profile, "root"));
        areas.get(areas.size() - 1).performClick();
        idle(300);
        assertFalse((Boolean) field(profile, "friendshipLoaded"));
        assertFalse((Boolean) field(profile, "friendRequestPending"));
        assertNull(((AlertDialog) profile.getVisibleDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** My groups (GatFriendSubpageActivity(1), the groups shortcut's page) gets no group list from the echo and
     *  falls back to the account's dialogs; the server stand-in holds no group (groups are made by biz requests), so
     *  the page ends on its empty state. */
    @Test
    public void myGroupsFallsBackToTheDialogsAndEndsEmpty() {
        friendsTab();
        GatFriendSubpageActivity groups = (GatFriendSubpageActivity) open(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_GROUPS), 10_000);
        assertTrue((Boolean) field(groups, "groupDataLoaded"));
        assertTrue(((List<?>) field(groups, "groupRows")).isEmpty());
    }

    /** A group the account is in (delivered by the server as a group message) is listed in my groups, and its row
     *  opens the group chat through GatNativeChat.openGroup. */
    @Test
    public void aGroupDialogIsListedAndOpensItsChat() {
        TLRPC.TL_chat chat = new TLRPC.TL_chat();
        chat.id = 5001;
        chat.title = "Club";
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 1;
        message.message = "hello all";
        message.from_id = MessagesController.getInstance(0).getPeer(bo.id);
        message.peer_id = MessagesController.getInstance(0).getPeer(-chat.id);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.chats.add(chat);
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = message;
        updates.updates.add(update);
        MessagesController.getInstance(0).processUpdates(updates, false);
        friendsTab();
        GatFriendSubpageActivity groups = (GatFriendSubpageActivity) open(new GatFriendSubpageActivity(GatFriendSubpageActivity.MODE_GROUPS), 300);
        assertEquals(1, ((List<?>) field(groups, "groupRows")).size());
        ScrollView scroll = (ScrollView) field(groups, "groupRowsScroll");
        ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).performClick();
        idle(300);
        assertEquals(GatGroupChatActivity.class, top().getClass());
    }

    /** The add-friend search: an empty id sends nothing; typing waits for the input to settle, so only
     *  the last input is searched. */
    @Test
    public void addFriendSearchesOnlyASettledNonEmptyId() {
        GatAddFriendActivity add = (GatAddFriendActivity) open(new GatAddFriendActivity(), 100);
        EditText input = (EditText) field(add, "searchInput");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, field(add, "searchRequestSeq"));
        input.setText("1");
        idle(200);
        input.setText("12");
        idle(600);
        assertEquals(1, field(add, "searchRequestSeq"));
    }

    /** One's own profile (the request-to-oneself check): no block or add/message buttons, and the avatar opens the
     *  picker; another user's avatar only says it can't be changed. */
    @Test
    public void ownProfileOffersNoActionsOnOneself() {
        GatPersonalInfoActivity own = (GatPersonalInfoActivity) open(new GatPersonalInfoActivity(0, ada.id), 300);
        assertEquals(1, touchAreas((ViewGroup) field(own, "root")).size());
        GatPersonalInfoActivity other = (GatPersonalInfoActivity) open(new GatPersonalInfoActivity(0, bo.id), 300);
        other.dismissCurrentDialog();
        ViewGroup root = (ViewGroup) field(other, "root");
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof org.telegram.ui.Components.BackupImageView) {
                root.getChildAt(i).performClick();
            }
        }
        assertNotNull(ShadowToast.getLatestToast());
    }

    /** Block state (GatBlockedUsers): either side's block hides the peer's presence, per account; only a real change
     *  moves the presence revision that the friends list compares. */
    @Test
    public void eitherSidesBlockHidesPresenceAndOnlyChangesCount() {
        long revision = GatBlockedUsers.presenceRevision(0);
        GatBlockedUsers.setBlockedByPeer(0, bo.id, true);
        assertTrue(GatBlockedUsers.hidesPresence(0, bo.id));
        assertFalse(GatBlockedUsers.hidesPresence(1, bo.id));
        GatBlockedUsers.setBlockedByPeer(0, bo.id, true);
        GatBlockedUsers.setBlocked(0, 0, true);
        assertEquals(revision + 1, GatBlockedUsers.presenceRevision(0));
        GatBlockedUsers.setBlocked(0, bo.id, true);
        GatBlockedUsers.setBlockedByPeer(0, bo.id, false);
        assertTrue(GatBlockedUsers.hidesPresence(0, bo.id));
        GatBlockedUsers.setBlocked(0, bo.id, false);
        assertFalse(GatBlockedUsers.hidesPresence(0, bo.id));
        assertEquals(revision + 4, GatBlockedUsers.presenceRevision(0));
    }
}
