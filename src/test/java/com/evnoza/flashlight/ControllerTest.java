/*
 * Runs the controller screen under Robolectric against a real FlashlightService, using
 * DeviceCamera to record what reaches the camera. Phone.service() registers the service binder
 * before any activity is built, and open() drains the main looper so the controller is already
 * connected when a test clicks. Tests then check the results through the service's getters, the
 * shared preferences, window attributes, the icons' resource ids, system brightness settings and
 * the foreground notification. Static camera state is cleared before each test because the camera
 * hooks write to static fields that stay set from one test to the next.
 */
package com.evnoza.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the controller screen, with the real FlashlightService bound to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class ControllerTest {
    /**
     * A fresh service for every test, and the same instance the controller binds to, so getters
     * called on it show what the screen's clicks did.
     */
    private FlashlightService service;

    @Before
    public void setUp() {
        // Must run before the service is made, so a failure switch or camera left over from an
        // earlier test can't affect this one.
        DeviceCamera.reset();
        service = Phone.service();
    }

    /**
     * setup() runs create, start and resume; the connection to the bound service arrives through
     * the main looper, so idle() must follow or the first click would find no service.
     */
    private ActivityController<FlashlightController> open() {
        ActivityController<FlashlightController> controller =
                Robolectric.buildActivity(FlashlightController.class).setup();
        Phone.idle();
        return controller;
    }

    /** Has the system create the surface of a dummy activity. */
    private static SurfaceHolder createSurface(DummyActivity dummy) {
        SurfaceView surface = dummy.findViewById(R.id.surfaceView1);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return surface.getHolder();
    }

    /**
     * Compares icons by the drawable resource they were inflated from, because two drawables can't
     * be told apart any other way here.
     */
    private static int icon(FlashlightController activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void powerButtonTurnsTorchOnAndOff() {
        // The torch mode has to be listed before the screen opens, since the screen decides which
        // buttons to show when it is created.
        DeviceCamera.withTorch();
        FlashlightController activity = open().get();

        activity.findViewById(R.id.btn_power).performClick();
        DeviceCamera camera = DeviceCamera.last;
        assertEquals("torch", camera.flashMode());
        assertTrue(camera.isPreviewing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Phone.prefs().getBoolean("lightOn", false));
        assertEquals(R.drawable.btn_power_on, icon(activity, R.id.btn_power));

        // Turning the torch on starts a DummyActivity so that the camera gets a preview surface;
        // the test builds it by hand from the intent that was sent.
        Intent dummyIntent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummyIntent.getComponent().getClassName());
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, dummyIntent).setup().get();
        Phone.idle();
        // The dummy hands its surface to the camera as the preview display and then finishes
        // itself.
        assertSame(createSurface(dummy), camera.getPreviewDisplay());
        assertTrue(dummy.isFinishing());

        // The surface may also come before the service: the dummy then waits for it.
        ActivityController<DummyActivity> waiting = Robolectric.buildActivity(DummyActivity.class, dummyIntent).create();
        SurfaceHolder early = createSurface(waiting.get());
        assertFalse(waiting.get().isFinishing());
        // Starting the activity and idling delivers the service connection, and the surface that
        // was created earlier goes to the camera then.
        waiting.start();
        Phone.idle();
        assertSame(early, camera.getPreviewDisplay());
        assertTrue(waiting.get().isFinishing());

        // A second click reverses every step: flash mode off, camera released, wake lock let go,
        // preference saved as false and the icon set back to off.
        activity.findViewById(R.id.btn_power).performClick();
        assertEquals("off", camera.flashMode());
        assertTrue(camera.isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(Phone.prefs().getBoolean("lightOn", true));
        assertEquals(R.drawable.btn_power_off, icon(activity, R.id.btn_power));
    }

    @Test
    public void withoutTorchPowerButtonGlowsInstead() {
        FlashlightController activity = open().get();
        // With no torch mode the strobe button is hidden altogether.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_strobe).getVisibility());

        activity.findViewById(R.id.btn_power).performClick();

        // The light stays off and the lightOn key is never written, so on the next start there is
        // nothing to restore.
        assertFalse(service.isLightOn());
        assertFalse(Phone.prefs().contains("lightOn"));
        assertEquals(R.drawable.btn_power_off, icon(activity, R.id.btn_power));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glowScreen).getVisibility());
    }

    @Test
    public void strobeButtonFlashesAtTheChosenRate() {
        DeviceCamera.withTorch();
        // This test also sets the flash system feature, so the device reports a flash in both ways
        // before the strobe button is used.
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        FlashlightController activity = open().get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);

        activity.findViewById(R.id.btn_strobe).performClick();
        assertTrue(service.isLightOn());
        assertTrue(service.isStrobeOn());
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar_bg).getVisibility());

        // Calls the listener directly as a user drag would; a progress of 100 gives a strobe rate
        // of 10.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        assertEquals(10, service.getStrobeRate());
        // The strobe writes flash modes from a background thread; clearing the list and then
        // waiting for an "off" followed by a later "torch" shows that it is toggling right now and
        // is not just left over from an earlier state.
        DeviceCamera.flashModesSet.clear();
        Phone.waitFor(() -> DeviceCamera.flashModesSet.lastIndexOf("torch") > DeviceCamera.flashModesSet.indexOf("off")
                && DeviceCamera.flashModesSet.contains("off"));

        // Turning the strobe off also turns the light off and hides the rate slider.
        activity.findViewById(R.id.btn_strobe).performClick();
        assertFalse(service.isStrobeOn());
        assertFalse(service.isLightOn());
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals(R.drawable.btn_strobe_off, icon(activity, R.id.btn_strobe));

        // Turning the strobe on and then pressing power ends both, so power can't leave the strobe
        // running.
        activity.findViewById(R.id.btn_strobe).performClick();
        activity.findViewById(R.id.btn_power).performClick();
        assertFalse(service.isStrobeOn());
        assertFalse(service.isLightOn());
        assertEquals(View.GONE, seekBar.getVisibility());
    }

    @Test
    public void glowTogglesWhiteScreenAndBrightness() {
        ActivityController<FlashlightController> controller = open();
        FlashlightController activity = controller.get();
        // Set after the screen opens, so the value that the glow screen saves and puts back is the
        // automatic mode.
        Phone.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

        activity.findViewById(R.id.btn_glow).performClick();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // A brightness of 1 is the full override for this window; glowing also switches the system
        // to manual brightness so the override is not undone by automatic adjustment.
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glowScreen).getVisibility());
        assertEquals(R.drawable.btn_glow_on, icon(activity, R.id.btn_glow));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Phone.brightnessMode());

        activity.findViewById(R.id.glowScreen).performClick();
        // -1 removes the window override and lets the system brightness apply again; automatic
        // mode comes back because the screen itself had switched it off.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.glowScreen).getVisibility());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Phone.brightnessMode());

        // A manual setting is the user's own and stays as it is.
        Phone.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        activity.findViewById(R.id.btn_glow).performClick();
        activity.findViewById(R.id.btn_glow).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Phone.brightnessMode());

        // Leaving while glowing hands automatic brightness back.
        Phone.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        activity.findViewById(R.id.btn_glow).performClick();
        // Stopping the activity while the glow is on puts automatic brightness back, even though
        // the glow screen was never tapped.
        controller.pause().stop();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Phone.brightnessMode());
    }

    @Test
    public void bannerAdIsRequested() {
        open();
        // The first AdView log entry shows that opening the screen alone asks for a banner.
        assertEquals("loadAd AdRequest(banner)", ShadowLog.getLogsForTag("AdView").get(0).msg);
    }

    @Test
    public void leavingWithLightOnLeavesNotificationThatTurnsItOff() {
        DeviceCamera.withTorch();
        ActivityController<FlashlightController> controller = open();
        controller.get().findViewById(R.id.btn_power).performClick();

        // Leaving with the light on keeps the service alive in the foreground, with an ongoing
        // notification whose id is the app-name string resource.
        controller.pause().stop();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(R.string.app_name, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Flashlight is on. Touch to turn it off.", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Flashlight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The intent saved in the notification's pending intent is passed straight to
        // onStartCommand, as the system would do when it is touched; after that the service drops
        // the foreground state and stops itself.
        Intent turnOff = shadowOf(notification.contentIntent).getSavedIntent();
        service.onStartCommand(turnOff, 0, 2);
        assertFalse(service.isLightOn());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingWithLightOffStopsService() {
        // With the light off there is nothing to keep, so leaving the screen stops the service.
        open().pause().stop();
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Leaving before the service has connected.
        FlashlightController left = Robolectric.buildActivity(FlashlightController.class).create().start().stop().get();
        assertTrue(left.isFinishing());
    }

    @Test
    public void reopenedControllerShowsWhatTheServiceKeptOn() {
        DeviceCamera.withTorch();
        // The light and strobe are set on the service before the screen exists, so the screen must
        // read them back when it connects.
        service.setLightOn(true);
        service.setStrobeOn(true);

        FlashlightController activity = open().get();
        assertEquals(R.drawable.btn_power_on, icon(activity, R.id.btn_power));
        assertEquals(R.drawable.btn_strobe_on, icon(activity, R.id.btn_strobe));
        SeekBar seekBar = activity.findViewById(R.id.seekBar1);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // The slider shows the service's current strobe rate as a progress of 60.
        assertEquals(60, seekBar.getProgress());
        // Turned off here so the strobe's background thread does not keep running after the test.
        service.setStrobeOn(false);
    }

    @Test
    public void serviceRules() {
        // No torch: the light stays off and nothing is saved.
        assertFalse(service.setLightOn(true));
        assertFalse(service.isLightOn());
        assertTrue(DeviceCamera.last.isReleased());

        // The camera fails to open: the same.
        DeviceCamera.withTorch();
        // Camera.open now throws, and the service must catch this and report false without saving
        // anything.
        DeviceCamera.failToOpen = true;
        assertFalse(service.setLightOn(true));
        assertFalse(service.isLightOn());
        assertFalse(Phone.prefs().contains("lightOn"));

        // The rate is ignored while the strobe is off.
        int rate = service.getStrobeRate();
        service.setStrobeRate(50);
        assertEquals(rate, service.getStrobeRate());

        // The strobe with no camera open says so on the main thread.
        service.setStrobeOn(true);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to access camera to turn on flash. Please try again", ShadowToast.getTextOfLatestToast());
        service.setStrobeOn(false);

        // Turning on what is already on does nothing.
        DeviceCamera.failToOpen = false;
        assertTrue(service.setLightOn(true));
        DeviceCamera first = DeviceCamera.last;
        // Clears earlier activity starts so that the null check below can only see one made by the
        // second call.
        shadowOf(Phone.app()).clearNextStartedActivities();
        // A second call while the light is on returns true but opens no new camera and starts no
        // second dummy activity.
        assertTrue(service.setLightOn(true));
        assertSame(first, DeviceCamera.last);
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }
}
