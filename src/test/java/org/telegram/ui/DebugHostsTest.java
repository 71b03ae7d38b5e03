package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.ActionBarLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The debug hosts in a debug build. The app is made debuggable before BuildVars first reads the flag; the
 *  extra instrumented package (none of the app's) only gives this class a sandbox of its own, so BuildVars is read
 *  afresh here and stays a release build for the other tests. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.telegram.debugbuild")
public class DebugHostsTest {

    @Before
    public void debuggableApp() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(BuildVars.DEBUG_VERSION);
    }

    private static Intent intent(Class<?> host) {
        return new Intent(RuntimeEnvironment.getApplication(), host);
    }

    /** Page names are blank, so a start without a page computes "" : that is a Mine-parent page, so the tabs open on
     *  Mine, but no page's case matches "" (each compares a page name's hash), no page fragment is built and the host
     *  finishes. A named page opens no parent and no page; a new intent replaces the stack. */
    @Test
    public void qaHostOpensTheMineParentForTheBlankPageAndFinishesWithoutAPage() {
        ActivityController<GatQaHostActivity> controller = Robolectric.buildActivity(GatQaHostActivity.class,
                intent(GatQaHostActivity.class)).setup();
        GatQaHostActivity host = controller.get();
        ActionBarLayout layout = (ActionBarLayout) TestAccounts.field(host, "actionBarLayout");
        assertEquals(1, layout.getFragmentStack().size());
        assertEquals(5, TestAccounts.field(layout.getFragmentStack().get(0), "currentTab"));
        assertTrue(host.isFinishing());

        controller.newIntent(intent(GatQaHostActivity.class).putExtra("", "wallet"));
        assertTrue(layout.getFragmentStack().isEmpty());
        assertTrue(host.isFinishing());
    }

    /** The bar shows the tab from the extra (a blank name is the first name compared, tab 1; no extra is tab 0) and
     *  ignores clicks. */
    @Test
    public void bottomNavHostShowsTheTabFromTheExtraAndIgnoresClicks() {
        Activity host = Robolectric.buildActivity(GatBottomNavQaActivity.class,
                intent(GatBottomNavQaActivity.class).putExtra("", "")).setup().get();
        assertFalse(host.isFinishing());
        GatBottomTabBar bar = find(host.getWindow().getDecorView(), GatBottomTabBar.class);
        assertEquals(1, TestAccounts.field(bar, "selectedTab"));
        View[] marks = (View[]) TestAccounts.field(bar, "marks");
        ((View) marks[4].getParent()).performClick();
        assertEquals(1, TestAccounts.field(bar, "selectedTab"));

        Activity plain = Robolectric.buildActivity(GatBottomNavQaActivity.class, intent(GatBottomNavQaActivity.class)).setup().get();
        assertEquals(0, TestAccounts.field(find(plain.getWindow().getDecorView(), GatBottomTabBar.class), "selectedTab"));
    }

    /** Without a mode the Yatai assistant shows in its last preview state (7). */
    @Test
    public void yataiHostShowsTheAssistantInAPreviewState() {
        Activity host = Robolectric.buildActivity(GatYataiAssistantQaActivity.class,
                intent(GatYataiAssistantQaActivity.class)).setup().get();
        assertFalse(host.isFinishing());
        View content = ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(content);
        assertTrue(((ViewGroup) content).getChildCount() > 0);
    }

    /** flow, action and params are all read under the blank extra key: a value makes it a flow, no flow name matches
     *  a non-blank value, so the host logs the unknown flow as its result and finishes without a request; without
     *  extras it finishes for the missing action. */
    @Test
    public void bizRawHostLogsItsResultAndFinishes() {
        Activity host = Robolectric.buildActivity(GatBizRawDebugActivity.class,
                intent(GatBizRawDebugActivity.class).putExtra("", "transfer")).setup().get();
        assertTrue(host.isFinishing());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "falsetransfer".equals(log.msg)));

        Activity empty = Robolectric.buildActivity(GatBizRawDebugActivity.class, intent(GatBizRawDebugActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(empty.isFinishing());
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
