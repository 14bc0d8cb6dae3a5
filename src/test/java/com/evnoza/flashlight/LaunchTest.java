/*
 * Checks the launch path: the package's launch intent leads to the splash activity, which sets up
 * three logging SDKs when it is created and later starts FlashlightController and finishes. The
 * test waits on the main looper for that start, then binds a real service through Phone.service()
 * and opens the controller from the intent the splash sent, to prove that the power button is
 * shown.
 */
package com.evnoza.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start of the app: the launcher's splash screen opens the controller. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashShowsThenOpensController() {
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage("com.evnoza.flashlight");
        assertEquals(FlashLightActivity.class.getName(), launch.getComponent().getClassName());
        FlashLightActivity splash = Robolectric.buildActivity(FlashLightActivity.class, launch).setup().get();

        assertNotNull(splash.findViewById(R.id.iv_splash));
        // Each of these SDK tags must have logged at least once by the time the splash has been
        // created.
        assertFalse(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("AarkiContact").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        // The splash does not finish right away; it passes on to the next screen only after queued
        // work has run.
        assertFalse(splash.isFinishing());

        // peek is used while waiting so that the started intent is still there for
        // getNextStartedActivity below.
        Phone.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FlashlightController.class.getName(), next.getComponent().getClassName());

        // The binder must be registered before the controller starts, or its bindService call
        // would find no service.
        Phone.service();
        FlashlightController controller = Robolectric.buildActivity(FlashlightController.class, next).setup().get();
        assertTrue(controller.findViewById(R.id.btn_power).isShown());
    }
}
