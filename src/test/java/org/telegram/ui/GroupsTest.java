package org.telegram.ui;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.GroupChatTest.call;
import static org.telegram.ui.GroupChatTest.idle;

/** Issue 9: groups, behind the login. Group actions are biz requests with blank names that the server echoes, so the
 *  app's "create a group" makes none; the group of the other tests is made by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private TLRPC.User ada;
    private TLRPC.User bo;
    private ActionBarLayout layout;

    @Before
    public void twoAccounts() {
        ada = TestAccounts.register("13800003001", "Ada", "secret1");
        bo = TestAccounts.register("13800003002", "Bo", "secret2");
    }

    @After
    public void forget() {
        TestAccounts.reset();
    }

    private void start() {
        TestAccounts.logIn(ada);
        layout = (ActionBarLayout) TestAccounts.field(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "actionBarLayout");
        idle(300);
    }

    /** Job 1: the create screen (built only by GatQaHostActivity) offers no friend to pick (the echoed list is `true`),
     *  goes on to the name step, and the echoed create reply carries no chat id (createdChatId reads optLong("")): it
     *  says done and closes, and no group exists on the server or in the dialogs. */
    @Test
    public void createGroupClosesAsDoneButNoGroupExists() throws Exception {
        start();
        GatGroupCreateActivity create = new GatGroupCreateActivity();
        layout.getLastFragment().presentFragment(create);
        idle(300);
        assertTrue(((List<?>) TestAccounts.field(create, "allCandidates")).isEmpty());
        ((View) TestAccounts.field(create, "topActionHotZone")).performClick();
        assertEquals(2, TestAccounts.field(create, "step"));
        ((EditText) TestAccounts.field(create, "groupNameInput")).setText("Club");
        ((View) TestAccounts.field(create, "topActionHotZone")).performClick();
        idle(1000);
        assertTrue(create.isFinished);
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(MessagesController.getInstance(0).getAllDialogs().isEmpty());
    }

    /** Job 2: a group the server holds is listed (friends tab) and the room opens its info. The echoed profile is read
     *  as the group (group = data): its title shows `true`, and the owner is not recognised (the info reads roles only
     *  from the profile, not the server's creator flag), so no manage action is offered. Its member status reads `true`,
     *  not the blank active one, so nickname, pin, mute, report, members and the member strip refuse (requireActiveGroup).
     *  Clearing the history asks GatGroupMessageDeletion first, which the echo denies: the server keeps the messages. */
    @Test
    public void groupInfoShowsTheEchoAndDeniesClearHistory() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        GatGroupChatActivity room = GroupChatTest.openRoom(layout);
        BaseFragment info = (BaseFragment) call(room, "newGroupInfoActivity");
        room.presentFragment(info);
        idle(1000);
        assertEquals("true", TestAccounts.field(info, "groupTitle"));
        assertTrue(MessagesController.getInstance(0).getChat(chat.id).creator);
        assertFalse((Boolean) TestAccounts.field(info, "groupIsOwner"));
        assertFalse((Boolean) call(info, "canUseGroupManageActions"));
        assertFalse((Boolean) call(info, "requireActiveGroup", info.getParentActivity()));
        call(info, "clearGroupChatHistory", info.getParentActivity(), false);
        idle(1000);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(1, GroupChatTest.serverHistory(chat.id));
    }

    /** Jobs 3, 5 and 6: the members page gets no list and no rights from the echo; notices opened without the manage
     *  right (as the info opens them) refuse to publish; the transfer page merges the server's members (getFullChat)
     *  and then replaces them with the echoed member list, which is empty. */
    @Test
    public void membersNoticesAndTransferGetNoMembersOrRights() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        GatGroupMembersActivity members = new GatGroupMembersActivity().setGroupContext("", chat.id, "Club");
        layout.getLastFragment().presentFragment(members);
        idle(1000);
        assertTrue(((List<?>) TestAccounts.field(members, "members")).isEmpty());
        assertFalse((Boolean) TestAccounts.field(members, "canManage"));

        GatGroupNoticeActivity notices = new GatGroupNoticeActivity().setGroupContext("", chat.id, "Club");
        members.presentFragment(notices);
        idle(1000);
        ShadowToast.reset();
        call(notices, "submitNotice", notices.getParentActivity(), "", "Meeting at 8");
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse((Boolean) TestAccounts.field(notices, "noticeSubmitting"));

        GatGroupTransferActivity transfer = new GatGroupTransferActivity(0).setGroupContext("", chat.id, "Club");
        notices.presentFragment(transfer);
        idle(1000);
        assertTrue(((List<?>) TestAccounts.field(transfer, "members")).isEmpty());
    }

    /** Job 4: the management settings need an object under the blank key; the echo holds `true` there, so they never
     *  load, and opening the real-users pool only asks for them again. */
    @Test
    public void managementSettingsNeverLoadSoRealUsersStayClosed() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        GatGroupManagementActivity manage = new GatGroupManagementActivity().setGroupContext("", chat.id, "Club");
        layout.getLastFragment().presentFragment(manage);
        idle(1000);
        assertFalse((Boolean) TestAccounts.field(manage, "settingsLoaded"));
        call(manage, "openRealUsers", manage.getParentActivity());
        idle(300);
        assertSame(manage, layout.getLastFragment());
        assertFalse((Boolean) TestAccounts.field(manage, "realUsersPageOpened"));
    }

    /** Job 7: a member's profile opens only when the privacy reply allows it; the rule asks one blank key to be both
     *  true and not true, so the echo (and any reply) is refused with a toast and no profile opens. */
    @Test
    public void memberProfileIsRefusedByThePrivacyRule() throws Exception {
        start();
        BaseFragment top = layout.getLastFragment();
        ShadowToast.reset();
        GatGroupPrivacy.openMember(top, ada.id, "", bo.id, "Bo");
        idle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertSame(top, layout.getLastFragment());
        assertFalse(GatGroupPrivacy.canViewProfiles(new JSONObject().put("", new JSONObject().put("", true))));
    }
}
