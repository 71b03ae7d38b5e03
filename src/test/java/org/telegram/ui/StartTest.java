/*
 * Runs the app's start sequence under Robolectric and checks that the activity it ends on is
 * exactly GatLoginActivity.
 */
package org.telegram.ui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashEndsOnLoginScreenWhenLoggedOut() {
        Activity shown = StartProgram.start();
        // Compares exact classes, so a subclass of GatLoginActivity would fail this check.
        assertEquals(GatLoginActivity.class, shown.getClass());
    }
}
