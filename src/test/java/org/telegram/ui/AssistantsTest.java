package org.telegram.ui;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.TestAccounts.field;

/** The assistants, opened behind the login the way the app opens them (GatYataiAssistantActivity.forGame). */
@RunWith(RobolectricTestRunner.class)
public class AssistantsTest {
    private final CollectTest app = new CollectTest();

    @Before
    public void logIn() {
        app.logIn();
    }

    @After
    public void logOut() {
        app.logOut();
    }

    static Object call(Object owner, String name, Object... args) {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    static BaseFragment open(int game) {
        return CollectTest.present(GatYataiAssistantActivity.forGame(game));
    }

    /** The chat list's first rows open the assistants, the Aocai one and the Yatai games (whose resume fails
     *  on the shared blank key, see below). */
    @Test
    public void theChatListRowsOpenTheAssistants() {
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup list = (android.view.ViewGroup) field(((BaseFragment[]) field(CollectTest.layout.getFragmentStack().get(0), "pages"))[0], "list");
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CollectTest.top() instanceof GatAocaiAssistantActivity);
        try {
            list.getChildAt(1).performClick();
            throw new AssertionError("resumed");
        } catch (ClassCastException expected) {
            assertTrue(CollectTest.top() instanceof GatYataiAssistantActivity);
        }
    }

    /** Aocai (game 0): home and formulas are asked for and answered, a search is answered; the formula lists are
     *  read from the blank key, which holds the echoed flag, so there is no formula to save and the save does nothing. Every filter label is
     *  blank, so a filter is taken as the auto-mode switch (submitAocaiFilter's first check), and the switch does
     *  nothing: GatAssistantAutoState.selectGame refuses the blank game key, so no auto request is made. */
    @Test
    public void aocaiLoadsButHasNoFormulaToSaveAndAFilterSwitchesAutoMode() {
        BaseFragment aocai = open(0);
        assertTrue(aocai instanceof GatAocaiAssistantActivity);
        assertTrue((Boolean) field(aocai, "formulaReady"));
        assertEquals(0, ((String[]) field(aocai, "formulaIds")).length);
        call(aocai, "saveAocaiFormulaSelection", aocai.getParentActivity());
        assertFalse((Boolean) field(aocai, "formulaSaving"));

        call(aocai, "loadAocaiResults", "", "tent", "");
        assertTrue((Boolean) field(aocai, "resultsLoading"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(aocai, "resultsLoading"));
        assertEquals("", field(aocai, "resultsError"));

        GatAssistantAutoState auto = (GatAssistantAutoState) field(field(aocai, "conversation"), "autoState");
        call(aocai, "submitAocaiFilter", "hot");
        assertEquals(6, field(aocai, "currentMode"));
        assertEquals(0L, field(auto, "revision"));
        assertEquals(null, auto.next());

        // the header's period control opens the retention menu
        call(aocai, "openRetentionMenu");
        assertTrue((Boolean) field(aocai, "retentionMenuOpen"));
    }

    /** Yatai (games 1-6): the screen is built and its home loaded, but resuming it throws: the selected game (a
     *  string) and the last background time (a long) are kept under the same blank preference key
     *  (GatYataiSelectionState.expired). A query is taken as the auto switch (every label is blank), the formula
     *  save has no category to send, the download link is the echoed "true", which has no scheme, and a retention
     *  save is refused: its reply must echo the assistant key and the seconds under the blank key, which holds true. */
    @Test
    public void yataiIsBuiltButItsResumeFailsOnTheSharedBlankKey() {
        try {
            open(2);
            throw new AssertionError("resumed");
        } catch (ClassCastException expected) {
            ShadowLooper.idleMainLooper();
        }
        GatYataiAssistantActivity yatai = (GatYataiAssistantActivity) CollectTest.top();
        assertEquals(2, field(yatai, "mode"));
        assertFalse((Boolean) field(yatai, "loadingHome"));
        GatAssistantAutoState auto = (GatAssistantAutoState) field(field(yatai, "conversation"), "autoState");
        call(yatai, "submitYataiQuery", "");
        assertFalse((Boolean) field(yatai, "loadingQuery"));
        assertEquals(0L, field(auto, "revision"));
        call(yatai, "saveYataiFormulaSelection", "");
        assertFalse((Boolean) field(yatai, "formulaSaving"));
        assertEquals("true", field(yatai, "downloadUrl"));
        call(yatai, "openDownloadUrl");
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        call(yatai, "openRetentionMenu");
        ShadowLooper.idleMainLooper();
        assertTrue((Boolean) field(yatai, "retentionMenuOpen"));
        Object kept = field(yatai, "retentionSeconds");
        call(yatai, "saveAssistantRetention", 3600L);
        assertTrue((Boolean) field(yatai, "retentionSaving"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(yatai, "retentionSaving"));
        assertEquals(kept, field(yatai, "retentionSeconds"));
        assertTrue((Boolean) field(yatai, "retentionMenuOpen"));
    }

    /** The feed sends one query at a time: a second query waits while the first is out, another kind of send is
     *  refused meanwhile. The send reply's stored message is read from the blank key (the echoed flag), so the first
     *  is kept for a retry with its error shown. */
    @Test
    public void theFeedSendsOneQueryAtATime() {
        GatAssistantConversation feed = (GatAssistantConversation) field(open(0), "conversation");
        GatAssistantSendQueue<?> queue = (GatAssistantSendQueue<?>) field(feed, "pending");
        feed.send("", "", "");
        feed.send("", "", "");
        assertTrue(queue.sending());
        assertEquals(1, queue.waiting());
        feed.send("formula", "", "7");
        assertEquals(1, queue.waiting());
        ShadowLooper.idleMainLooper();
        assertFalse(queue.sending());
        assertEquals(1, queue.waiting());
        assertFalse(((String) field(feed, "pendingError")).isEmpty());
        assertTrue(((java.util.List<?>) field(feed, "messages")).isEmpty());
        assertNotNull(field(feed, "latestButton"));
    }

    /** A closed assistant takes its feed's scroll listener off the window, so reopening it adds none. */
    @Test
    public void reopeningTheAssistantAddsNoScrollListener() {
        int listeners = TestAccounts.scrollListeners(CollectTest.layout);
        for (int i = 0; i < 3; i++) {
            open(0).finishFragment();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(listeners, TestAccounts.scrollListeners(CollectTest.layout));
    }

    /** A shown assistant notification is cleared when the assistant opens and its feed is being read. */
    @Test
    public void openingTheAssistantClearsItsNotifications() {
        org.telegram.messenger.NotificationsController.getInstance(0).showAssistantNotification("", 1, null);
        android.app.NotificationManager manager = (android.app.NotificationManager) org.telegram.messenger.ApplicationLoader
                .applicationContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, org.robolectric.Shadows.shadowOf(manager).size());
        open(0);
        assertEquals(0, org.robolectric.Shadows.shadowOf(manager).size());
    }

    /** Number helper: pick up to the limit, calculate (an empty pick is refused), save, clear the records. The result
     *  is the echoed reply, shown by GatNumberResultView's image branch (its type key reads "true"), so no copy button. */
    @Test
    public void numberHelperPicksCalculatesSavesAndClears() {
        GatNumberPickerActivity helper = (GatNumberPickerActivity) CollectTest.present(new GatNumberPickerActivity());
        java.util.Set<?> selected = (java.util.Set<?>) field(helper, "selected");
        java.util.List<?> results = (java.util.List<?>) field(helper, "results");
        android.widget.LinearLayout actions = (android.widget.LinearLayout) ((android.view.ViewGroup) field(helper, "resultList"))
                .getParent();
        android.view.ViewGroup buttons = (android.view.ViewGroup) actions.getChildAt(1);
        buttons.getChildAt(2).performClick();
        assertFalse("an empty pick is not calculated", (Boolean) field(helper, "busy"));
        android.view.ViewGroup grid = (android.view.ViewGroup) field(helper, "grid");
        assertEquals(49, grid.getChildCount());
        for (int i = 0; i < 11; i++) {
            grid.getChildAt(i).performClick();
        }
        assertEquals(10, selected.size());
        buttons.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        assertEquals(1, ((android.view.ViewGroup) field(helper, "resultList")).getChildCount());
        buttons.getChildAt(3).performClick();
        assertTrue((Boolean) field(helper, "busy"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(helper, "busy"));
        buttons.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(results.isEmpty());
        buttons.getChildAt(1).performClick();
        assertTrue(selected.isEmpty());
    }

    /** Gallery and history ask the server; their items and stored message are read from the blank key, so both show
     *  their error states. A result image opens full-screen (GatAssistantImagePreview); a tap closes it. */
    @Test
    public void galleryHistoryAndTheImagePreview() throws Exception {
        GatAssistantConversation feed = (GatAssistantConversation) field(open(0), "conversation");
        feed.showGallery(false);
        assertTrue(feed.isGalleryVisible());
        ShadowLooper.idleMainLooper();
        assertFalse(((String) field(feed, "galleryError")).isEmpty());

        android.widget.FrameLayout host = new android.widget.FrameLayout(feed.getContext());
        ((android.view.ViewGroup) feed.getParent()).addView(host);
        feed.showHistory(host, () -> { });
        assertTrue((Boolean) field(feed, "historyRequestBusy"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(feed, "historyRequestBusy"));
        assertEquals(null, field(feed, "historyMessage"));

        java.io.File file = java.io.File.createTempFile("result", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        feed.openImagePreview(new JSONObject(), feed, file);
        assertTrue(feed.hasMediaOverlay());
        GatAssistantImagePreview preview = (GatAssistantImagePreview) CollectTest.find(
                (android.view.View) field(feed, "mediaOverlay"), v -> v instanceof GatAssistantImagePreview);
        assertNotNull(preview.getDrawable());
        preview.performClick();
        assertFalse(feed.hasMediaOverlay());
    }
}
