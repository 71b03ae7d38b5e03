/*
 * Runs each of the four debug host activities through a full Robolectric setup in the default
 * sandbox, where the app is not debuggable, and asserts that each one is already finishing
 * afterwards.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.BuildVars;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In a release build (the app is not debuggable) each debug host finishes at once. */
@RunWith(RobolectricTestRunner.class)
public class DebugHostsReleaseTest {

    @Test
    public void everyDebugHostFinishesInAReleaseBuild() {
        // This checks the precondition: the loop below only shows a release-build exit while the
        // flag reads false in this sandbox.
        assertFalse(BuildVars.DEBUG_VERSION);
        for (Class<? extends Activity> host : java.util.Arrays.asList(GatQaHostActivity.class, GatBottomNavQaActivity.class,
                GatYataiAssistantQaActivity.class, GatBizRawDebugActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), host);
            // The host's simple name is the assertion message, so a host that stays open is named
            // in the failure.
            assertTrue(host.getSimpleName(), Robolectric.buildActivity(host, intent).setup().get().isFinishing());
        }
    }
}
