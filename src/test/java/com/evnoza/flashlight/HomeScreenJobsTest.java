/*
 * Covers the home-screen widget, the service's restart after it was killed, the bright-screen
 * fallback and the install-referrer broadcast. The Launcher shadow sends provider-wide widget
 * updates through the id-based path, so the views that getViewFor returns show the new icon.
 * Widget clicks are turned into service starts by hand: the started intent is caught and passed to
 * onStartCommand on a service that was built directly. Analytics and referrer handling are checked
 * only through ShadowLog entries under the receivers' tags.
 */
package com.evnoza.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** The widget, the service's restart, the bright screen and the install referrer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, HomeScreenJobsTest.Launcher.class})
public class HomeScreenJobsTest {
    /** The launcher's widget host: an update for a provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Sends the update through the id-based update for every widget id of that provider, which
         * is the path that redraws the widgets placed by createWidget.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void setUp() {
        DeviceCamera.reset();
    }

    /** Clicks the widget's button and has the system start the service with what reached it. */
    private static void clickWidget(View widget, FlashlightService service) {
        // The button's pending intent starts the service, and idle() delivers it so that the next
        // started service can be read.
        widget.findViewById(R.id.button).performClick();
        Phone.idle();
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(FlashlightService.class.getName(), started.getComponent().getClassName());
        // The test gives the service the intent itself, because nothing here runs the service from
        // the recorded start.
        service.onStartCommand(started, 0, 1);
    }

    private static int widgetIcon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetButtonTurnsLightOnAndOff() {
        // Confirms from the manifest that the provider receives the update action and points to
        // the widget's metadata.
        List<ResolveInfo> providers = Phone.app().getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(Phone.app().getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(FlashlightAppWidgetProvider.class.getName(), providers.get(0).activityInfo.name);
        assertEquals(R.xml.widget1_info, providers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        DeviceCamera.withTorch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        // Placing the widget runs the provider's update, which attaches the button's click intent.
        int id = widgets.createWidget(FlashlightAppWidgetProvider.class, R.layout.widget1);
        FlashlightService service = Robolectric.buildService(FlashlightService.class).create().get();

        clickWidget(widgets.getViewFor(id), service);
        assertTrue(service.isLightOn());
        assertEquals(R.string.app_name, shadowOf(service).getLastForegroundNotificationId());
        // Turning the light on from the widget brings the service to the foreground and changes
        // the widget icon to on.
        assertEquals(R.drawable.btn_power_on, widgetIcon(widgets.getViewFor(id)));

        clickWidget(widgets.getViewFor(id), service);
        assertFalse(service.isLightOn());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(R.drawable.btn_power_off, widgetIcon(widgets.getViewFor(id)));
    }

    @Test
    public void restartedServiceRestoresSavedLight() {
        FlashlightService service = Robolectric.buildService(FlashlightService.class).create().get();
        // A null intent is what a sticky service gets when the system restarts it; with nothing
        // saved it stays off and starts nothing.
        service.onStartCommand(null, 0, 1);
        assertFalse(service.isLightOn());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        Phone.prefs().edit().putBoolean("lightOn", true).commit();
        // A saved lightOn on a device with no torch starts BrightScreenActivity as the light.
        service.onStartCommand(null, 0, 2); // no torch
        assertFalse(service.isLightOn());
        assertEquals(BrightScreenActivity.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());

        DeviceCamera.withTorch();
        // Once the torch mode is listed, the same restart really turns the torch on.
        service.onStartCommand(null, 0, 3);
        assertTrue(service.isLightOn());
    }

    @Test
    public void brightScreenHoldsFullBrightnessUntilTouched() {
        Phone.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ActivityController<BrightScreenActivity> controller = Robolectric.buildActivity(BrightScreenActivity.class).setup();
        BrightScreenActivity activity = controller.get();
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Opening the bright screen also switches automatic brightness to manual, so the full
        // window brightness holds.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Phone.brightnessMode());

        controller.pause();
        // Pausing takes away the window override and puts back the automatic mode that was
        // replaced.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Phone.brightnessMode());

        Phone.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // A manual mode that was set before resuming is left alone by later pauses.
        controller.resume().pause().resume();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Phone.brightnessMode());

        View screen = activity.findViewById(R.id.ll_screen_white);
        // A single down event at (1, 1) on the white area is enough to finish the screen.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(activity.isFinishing());
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(log -> messages.add(log.msg));
        return messages;
    }

    @Test
    public void installReferrerReachesAnalytics() {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(Phone.app().getPackageName());
        // The referrer extra passes through the analytics tracker's whole session in order, and a
        // second receiver logs the action together with the extra.
        Phone.app().sendBroadcast(new Intent(install).putExtra("referrer", "utm_source=test"));
        Phone.idle();
        assertEquals(List.of("setDebug true", "startNewSession UA-XXXXXXXX-X", "setReferrer utm_source=test",
                "trackPageView /AppInstall", "dispatch", "stopSession"), logs("GoogleAnalyticsTracker"));
        assertEquals(List.of("com.android.vending.INSTALL_REFERRER referrer=utm_source=test"), logs("AarkiInstallReceiver"));

        ShadowLog.clear();
        // Without the extra, the install page view is still tracked but no referrer is set.
        Phone.app().sendBroadcast(install);
        Phone.idle();
        assertTrue(logs("GoogleAnalyticsTracker").contains("trackPageView /AppInstall"));
        assertFalse(logs("GoogleAnalyticsTracker").toString().contains("setReferrer"));
    }
}
