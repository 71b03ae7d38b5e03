package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.TestAccounts.field;

/** Favourites: reached from Mine behind the login. Every reply key is blank, so the list reply carries no rows. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    static ActionBarLayout layout;

    @Before
    public void logIn() {
        TestAccounts.logIn(TestAccounts.register("8613800000016", "Collector", "secret16"));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        layout = (ActionBarLayout) field(launch, "actionBarLayout");
    }

    @After
    public void logOut() {
        TestAccounts.reset();
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static BaseFragment top() {
        List<BaseFragment> stack = layout.getFragmentStack();
        return stack.get(stack.size() - 1);
    }

    static BaseFragment present(BaseFragment fragment) {
        layout.presentFragment(fragment, false);
        ShadowLooper.idleMainLooper();
        return top();
    }

    /** Mine tab from the tab bar, then Mine's collect row (the hit area laid over its icon). */
    static GatCollectActivity openFromMine() {
        MainTabsActivity tabs = (MainTabsActivity) layout.getFragmentStack().get(0);
        ViewGroup row = (ViewGroup) ((ViewGroup) field(tabs, "tabBar")).getChildAt(0);
        row.getChildAt(5).performClick();
        ShadowLooper.idleMainLooper();
        View mine = ((BaseFragment[]) field(tabs, "pages"))[5].getFragmentView();
        ImageView icon = (ImageView) find(mine, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.im_mine_s1_013);
        ViewGroup parent = (ViewGroup) icon.getParent();
        for (int i = parent.indexOfChild(icon) + 1; i < parent.getChildCount(); i++) {
            View hit = parent.getChildAt(i);
            if (hit.hasOnClickListeners() && hit.getClass() == android.widget.FrameLayout.class) {
                hit.performClick();
                break;
            }
        }
        ShadowLooper.idleMainLooper();
        return (GatCollectActivity) top();
    }

    /** The list request goes out and is answered; its reply holds no row array under the blank key, so the list is
     *  empty, and the blank flag read as "may create notes" is true. */
    @Test
    public void browseFromMineShowsTheRepliedList() {
        GatCollectActivity collect = openFromMine();
        assertTrue((Boolean) field(collect, "messagesLoaded"));
        assertFalse((Boolean) field(collect, "loadingMessages"));
        assertTrue((Boolean) field(collect, "canCreateNote"));
        assertTrue(((List<?>) field(collect, "collectedMessages")).isEmpty());
    }

    /** Waits for work that leaves the main thread (image encoding) and for the replies that follow it. */
    static void settle(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** A list row as the screen keeps it. No reply can carry one (rowFromJson reads type, chat and message id from
     *  the one blank key, so no row passes its checks), so the row tests hand the screen its row directly. */
    static Object row(GatCollectActivity collect, String type, String title, String content, boolean canShare, String... media) {
        try {
            Class<?> type0 = Class.forName("org.telegram.ui.GatCollectActivity$CollectedMessageRow");
            java.lang.reflect.Constructor<?> constructor = type0.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object row = constructor.newInstance();
            set(row, "messageType", type);
            set(row, "collectionId", 7L);
            set(row, "chatId", "");
            set(row, "messageId", "");
            set(row, "noteTitle", title);
            set(row, "content", content);
            set(row, "canEdit", true);
            set(row, "canShare", canShare);
            ((List<String>) field(row, "mediaUris")).addAll(java.util.Arrays.asList(media));
            set(row, "imageCount", media.length);
            ((List<Object>) field(collect, "collectedMessages")).add(row);
            java.lang.reflect.Method render = GatCollectActivity.class.getDeclaredMethod("render", android.content.Context.class);
            render.setAccessible(true);
            render.invoke(collect, collect.getParentActivity());
            return row;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row buttons in list order: [share, delete] of the first row. */
    static List<View> rowButtons(GatCollectActivity collect) {
        List<View> found = new java.util.ArrayList<>();
        collectViews(collect.getFragmentView(), v -> v instanceof android.widget.TextView && v.hasOnClickListeners()
                && v.getBackground() instanceof android.graphics.drawable.GradientDrawable, found);
        return found;
    }

    static void collectViews(View view, Predicate<View> test, List<View> out) {
        if (test.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), test, out);
            }
        }
    }

    /** A row without images counts as original media; under blank type names it is also a note
     *  (CollectedMessageRow.isNote), so it has no source message and is refused before any request. A note with
     *  images opens its detail, which loads it by collection id. */
    @Test
    public void openingANoteShowsItsDetail() {
        GatCollectActivity collect = openFromMine();
        Object media = row(collect, "", "Photo", "", true);
        find(collect.getFragmentView(), v -> v.getClass() == android.widget.FrameLayout.class
                && v.hasOnClickListeners() && v.isLongClickable()).performClick();
        assertTrue(top() == collect);
        assertFalse((Boolean) field(collect, "loadingCollectedMedia"));
        ((List<?>) field(collect, "collectedMessages")).remove(media);
        row(collect, "", "Trip", "", true, "content://media/1");
        View card = find(collect.getFragmentView(), v -> v.getClass() == android.widget.FrameLayout.class
                && v.hasOnClickListeners() && v.isLongClickable());
        card.performClick();
        ShadowLooper.idleMainLooper();
        GatCollectDetailActivity detail = (GatCollectDetailActivity) top();
        assertEquals(7L, field(detail, "collectionId"));
        assertTrue((Boolean) field(detail, "ready"));
    }

    /** The add button is a slice picked by a drawable name built from blank strings (GatSliceStateRenderer.collectLayers
     *  finds none), so the test runs the button's action; the editor saves a note with a title and text. */
    @Test
    public void writeAndSaveANote() throws Exception {
        GatCollectActivity collect = openFromMine();
        ViewGroup content = (ViewGroup) field(collect, "content");
        java.lang.reflect.Method open = GatCollectActivity.class.getDeclaredMethod("openNoteEditor", android.content.Context.class,
                Class.forName("org.telegram.ui.GatCollectActivity$CollectedMessageRow"));
        open.setAccessible(true);
        open.invoke(collect, collect.getParentActivity(), null);
        assertTrue((Boolean) field(collect, "noteMode"));
        View save = find(content, v -> v.getClass() == android.widget.FrameLayout.class && v.hasOnClickListeners());

        save.performClick();
        assertFalse("an empty title is refused", (Boolean) field(collect, "savingCollectNote"));
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        ((EditText) field(collect, "titleInput")).setText("Trip");
        save.performClick();
        assertFalse("a note with neither text nor images is refused", (Boolean) field(collect, "savingCollectNote"));

        ((EditText) field(collect, "noteInput")).setText("Pack the tent");
        save.performClick();
        assertTrue((Boolean) field(collect, "savingCollectNote"));
        settle(() -> !(Boolean) field(collect, "savingCollectNote"));
        assertFalse((Boolean) field(collect, "noteMode"));
        assertEquals("Pack the tent", field(collect, "savedNote"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    /** Going to the editor and back re-renders the list; the list it replaces takes its scroll listener along. */
    @Test
    public void backFromTheEditorAddsNoScrollListener() throws Exception {
        GatCollectActivity collect = openFromMine();
        row(collect, "", "Trip", "Pack the tent", true);
        int listeners = TestAccounts.scrollListeners(collect.getFragmentView());
        java.lang.reflect.Method open = GatCollectActivity.class.getDeclaredMethod("openNoteEditor", android.content.Context.class,
                Class.forName("org.telegram.ui.GatCollectActivity$CollectedMessageRow"));
        open.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            open.invoke(collect, collect.getParentActivity(), null);
            layout.onBackPressed();
        }
        assertFalse((Boolean) field(collect, "noteMode"));
        assertEquals(listeners, TestAccounts.scrollListeners(collect.getFragmentView()));
    }

    @Test
    public void deleteARowAfterConfirming() {
        GatCollectActivity collect = openFromMine();
        row(collect, "", "Trip", "Pack the tent", true);
        rowButtons(collect).get(1).performClick();
        org.telegram.ui.ActionBar.AlertDialog confirm = (org.telegram.ui.ActionBar.AlertDialog) collect.getVisibleDialog();
        confirm.getButton(org.telegram.ui.ActionBar.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue((Boolean) field(collect, "deletingCollectMessage"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(collect, "deletingCollectMessage"));
        assertTrue(((List<?>) field(collect, "collectedMessages")).isEmpty());
    }

    /** A friend is picked in the dialog picker and the share card is asked for; the card can't be built from the
     *  blank-keyed reply (GatCollectShare.message), so the share is refused with a toast and the picker stays. */
    @Test
    public void shareToAFriendAsksForTheCardAndRefusesWhatCannotBeParsed() {
        TLRPC.TL_user friend = new TLRPC.TL_user();
        friend.id = 4242;
        friend.first_name = "Friend";
        friend.contact = true;
        org.telegram.messenger.MessagesController controller = org.telegram.messenger.MessagesController.getInstance(0);
        controller.putUser(friend, false);
        TLRPC.Dialog dialog = new TLRPC.Dialog();
        dialog.id = friend.id;
        controller.dialogs_dict.put(dialog.id, dialog);
        GatCollectActivity collect = openFromMine();
        row(collect, "note", "Trip", "Pack the tent", true);
        rowButtons(collect).get(0).performClick();
        ShadowLooper.idleMainLooper();
        DialogsActivity picker = (DialogsActivity) top();
        find(picker.getFragmentView(), v -> v instanceof android.widget.TextView && "4242".equals(((android.widget.TextView) v).getText().toString()))
                .performClick();
        assertTrue((Boolean) field(collect, "sharingCollectNote"));
        ShadowLooper.idleMainLooper();
        assertFalse((Boolean) field(collect, "sharingCollectNote"));
        assertTrue(top() == picker);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRowThatMayNotBeSharedHasNoShareButtonAndItsLongPressIsRefused() {
        GatCollectActivity collect = openFromMine();
        row(collect, "", "Trip", "Pack the tent", false);
        assertEquals(View.GONE, rowButtons(collect).get(0).getVisibility());
        View card = find(collect.getFragmentView(), v -> v.isLongClickable() && v.hasOnClickListeners());
        card.performLongClick();
        assertTrue(top() == collect);
        assertNotNull(ShadowToast.getLatestToast());
    }

    /** A share card opens the detail by its token. The reply's type is the echoed flag, not the number-result type,
     *  so the detail renders it as a note: the number result and its pages are never reached. */
    @Test
    public void aCardOpensByTokenButIsReadAsANote() {
        openFromMine();
        GatCollectDetailActivity detail = (GatCollectDetailActivity) present(new GatCollectDetailActivity("tok123"));
        assertTrue((Boolean) field(detail, "ready"));
        assertNull(field(detail, "numberResult"));
    }
}
