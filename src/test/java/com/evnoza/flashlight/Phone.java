/*
 * Acts as the system for the tests: it gives access to the application, its default preferences
 * and the system brightness mode, and it binds the real FlashlightService by registering that
 * service's own binder. Background work that posts to the main thread only runs when the main
 * looper is drained, so tests call idle() after each step or waitFor() when another thread has to
 * finish first.
 */
package com.evnoza.flashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part in the tests: binds the app's real service and runs the main looper. */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The system's brightness mode, or -2 where none is set. */
    static int brightnessMode() {
        // -2 is not one of the brightness modes (manual is 0 and automatic is 1), so it shows that
        // no mode has been written.
        return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -2);
    }

    static void setBrightnessMode(int mode) {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    /** Creates the real FlashlightService and has bindService hand out its own binder. */
    static FlashlightService service() {
        // onBind is called on the created service so that bindService for this intent returns the
        // same binder, and tests and activities then share a single service.
        FlashlightService service = Robolectric.buildService(FlashlightService.class).create().get();
        Intent intent = new Intent(app(), FlashlightService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), FlashlightService.class), service.onBind(intent));
        return service;
    }

    /** Runs what is queued on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most about five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds with a 10 ms sleep come to about five seconds, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure, because the method cannot throw a
                // checked exception.
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition never held.
        fail("timed out");
    }
}
