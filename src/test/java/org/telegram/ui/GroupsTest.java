package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;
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
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.GroupChatTest.call;
import static org.telegram.ui.GroupChatTest.idle;

/** Groups, behind the login. Group actions are biz requests with blank names that the server echoes, so the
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

    /** The create screen (built only by GatQaHostActivity) offers no friend to pick (the echoed list is `true`),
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

    /** A group the server holds is listed (friends tab) and the room opens its info. The echoed profile is read
     *  as the group (group = data): its title shows `true`, and the owner is not recognised (the info reads roles only
     *  from the profile, not the server's creator flag), so no manage action is offered. Its member status reads `true`,
     *  not the blank active one, so nickname, pin, mute, report, members, the member strip, leave and dissolve refuse
     *  (requireActiveGroup; leave/dissolve never reach the membership-ended dialog).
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
        call(info, "submitGroupLifecycle", info.getParentActivity(), "");
        assertFalse((Boolean) TestAccounts.field(info, "groupLifecycleSubmitting"));
        call(info, "clearGroupChatHistory", info.getParentActivity(), false);
        idle(1000);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(1, GroupChatTest.serverHistory(chat.id));
    }

    /** A closed members page takes its scroll listener off the window. */
    @Test
    public void closedMembersPagesLeaveNoScrollListener() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        int listeners = TestAccounts.scrollListeners(layout);
        for (int i = 0; i < 3; i++) {
            GatGroupMembersActivity members = new GatGroupMembersActivity().setGroupContext("", chat.id, "Club");
            layout.getLastFragment().presentFragment(members);
            idle(1000);
            members.finishFragment();
            idle(300);
        }
        assertEquals(listeners, TestAccounts.scrollListeners(layout));
    }

    /** The members page gets no list and no rights from the echo; notices opened without the manage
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

    /** The management settings need an object under the blank key; the echo holds `true` there, so they never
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

    /** A member's profile opens only when the privacy reply allows it; the rule asks one blank key to be both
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

    /** Join from a card: Cy, no member, opens the group's info as the room's card overlay opens it
     *  (setGroupCardEntryContext; no card can be sent, GroupChatTest). The echoed status `true` is neither active nor
     *  pending, so the view stays restricted; the join request goes out and its echoed status is not the blank "joined",
     *  so the status becomes the blank pending one (which is also the active one); the reload puts `true` back. */
    @Test
    public void joinFromACardSendsARequestButStaysRestricted() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        TLRPC.User cy = TestAccounts.register("13800003003", "Cy", "secret3");
        ada = cy;
        start();
        BaseFragment info = new GatGroupInfoActivity().setGroupCardEntryContext("", chat.id, "Club", 2);
        layout.getLastFragment().presentFragment(info);
        idle(1000);
        assertEquals("true", TestAccounts.field(info, "groupMemberStatus"));
        assertTrue((Boolean) call(info, "isRestrictedGroupCardView"));
        call(info, "handleMembershipAction", info.getParentActivity());
        assertTrue((Boolean) TestAccounts.field(info, "groupJoinSubmitting"));
        idle(1000);
        assertFalse((Boolean) TestAccounts.field(info, "groupJoinSubmitting"));
        assertEquals("true", TestAccounts.field(info, "groupMemberStatus"));
        assertTrue((Boolean) call(info, "isRestrictedGroupCardView"));
        assertSame(info, layout.getLastFragment());
    }

    /** The members page's modes opened with full rights (as the info's openMembersPage would pass them): remove,
     *  muted and transfer read the rights and rows from the echo (loadMemberPage: no object, no list under the blank
     *  key), so they end with no rows and no rights; invite checks the echo's chat id (optLong("") is 0) and fails with
     *  a blank error, read as loaded with no friend to invite and no invite right. The
     *  role checks themselves hold: without rights transferring is refused; with the owner's rights it asks and sends. */
    @Test
    public void memberModesGetNoRowsAndOnlyTheOwnerMayTransfer() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        for (int mode : new int[]{GatGroupMembersActivity.MODE_REMOVE, GatGroupMembersActivity.MODE_MUTED,
                GatGroupMembersActivity.MODE_INVITE, GatGroupMembersActivity.MODE_TRANSFER}) {
            GatGroupMembersActivity page = new GatGroupMembersActivity().setGroupContext("", chat.id, "Club").setMode(mode)
                    .setActorPermissions(true, true);
            layout.getLastFragment().presentFragment(page);
            idle(1000);
            assertTrue(((List<?>) TestAccounts.field(page, "members")).isEmpty());
            assertEquals(mode != GatGroupMembersActivity.MODE_INVITE, !(Boolean) TestAccounts.field(page, "canManage"));
            assertFalse((Boolean) TestAccounts.field(page, "canInvite"));
        }
        GatGroupMembersActivity page = (GatGroupMembersActivity) layout.getLastFragment();
        call(page, "addQaMember", bo.id, "Bo", "", "member");
        Object row = ((List<?>) TestAccounts.field(page, "members")).get(0);
        ShadowToast.reset();
        call(page, "confirmTransferOwner", page.getParentActivity(), row);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(page.getVisibleDialog());
        page.setActorPermissions(true, true);
        call(page, "confirmTransferOwner", page.getParentActivity(), row);
        ((AlertDialog) page.getVisibleDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(MessagesController.getInstance(0).getChat(chat.id).creator);
    }

    /** The mute schedule as the info's manage card opens it (the card itself needs requireGroupManage): a
     *  period's times start blank and are refused as equal; its time picker splits the blank time by a blank separator
     *  and can't parse it (NumberFormatException), so no period can be set; switched off with no period it saves. */
    @Test
    public void muteScheduleSavesOnlyWithoutPeriods() throws Exception {
        start();
        BaseFragment top = layout.getLastFragment();
        boolean[] saved = new boolean[1];
        GatGroupMuteScheduleDialog.show(top, null, new GatProtocolRepository(), new JSONObject(), (ok, text, json) -> saved[0] = ok);
        AlertDialog dialog = (AlertDialog) top.getVisibleDialog();
        ViewGroup box = (ViewGroup) TestAccounts.field(dialog, "customView");
        box.getChildAt(3).performClick();
        ViewGroup period = (ViewGroup) ((ViewGroup) ((ViewGroup) box.getChildAt(2)).getChildAt(0)).getChildAt(0);
        assertEquals("", ((android.widget.Button) period.getChildAt(0)).getText().toString());
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        idle(100);
        assertTrue(period.getChildAt(0).isAttachedToWindow());
        try {
            period.getChildAt(0).performClick();
            throw new AssertionError();
        } catch (NumberFormatException expected) {
        }
        period.getChildAt(3).performClick();
        ((android.widget.Switch) box.getChildAt(0)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(saved[0]);
    }

    /** Announcements as the room's notice bar opens them (the info opens the notice editor instead: it reads
     *  the echo's `true` as the delete-notices right): the list and the delete right come from the echo, so the list is
     *  empty and nothing can be deleted. */
    @Test
    public void announcementsListNothingAndMayNotDelete() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        GatGroupAnnouncementActivity notices = new GatGroupAnnouncementActivity().setGroupContext("", chat.id);
        layout.getLastFragment().presentFragment(notices);
        idle(1000);
        assertFalse((Boolean) TestAccounts.field(notices, "loading"));
        assertTrue(((List<?>) TestAccounts.field(notices, "notices")).isEmpty());
        assertFalse((Boolean) TestAccounts.field(notices, "canDelete"));
    }

    /** The member strip counts (GatGroupHeaderCounts; no screen calls it) and the created group's pending avatar: the online
     *  count comes from the server (Ada's session is online), the member count needs an object in the echo and stays
     *  unknown. The create screen stores a picked avatar under one blank key at a time, so only the time survives and
     *  the stored avatar can't be read back. */
    @Test
    public void headerCountsAndThePendingAvatar() throws Exception {
        TLRPC.Chat chat = GroupChatTest.group(ada, bo, GroupChatTest.GREETING);
        start();
        int[] online = {-2};
        GatGroupHeaderCounts.requestOnlineCount(0, chat.id, value -> online[0] = value);
        GatGroupHeaderCounts.requestProfile(0, chat.id, (ok, hint, data) -> { });
        idle(1000);
        assertTrue(online[0] >= 0);
        assertEquals(online[0], GatGroupHeaderCounts.peek(0, chat.id).onlineCount);
        assertEquals(-1, GatGroupHeaderCounts.peek(0, chat.id).memberCount);

        GatGroupCreateActivity create = new GatGroupCreateActivity();
        layout.getLastFragment().presentFragment(create);
        idle(300);
        TLRPC.TL_inputFile file = new TLRPC.TL_inputFile();
        file.id = 42;
        file.parts = 1;
        java.lang.reflect.Field photo = GatGroupCreateActivity.class.getDeclaredField("inputPhoto");
        photo.setAccessible(true);
        photo.set(create, file);
        String key = (String) call(create, "avatarKeyForCreateRequest");
        assertTrue(GatGroupPendingAvatarStore.isPendingAvatarKey(key));
        assertNull(GatGroupPendingAvatarStore.get(create.getParentActivity(), 0, key));
    }
}
