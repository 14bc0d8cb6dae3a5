package com.evnoza.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aarki.AarkiInstallReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Upon application install a "referral" code is sent to the application with Market information.
 * The referral information is read by the application, and passed to the reporting service
 * that is using the information for that particular application.
 *
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("InstallReceiver", "onReceive called");

        // Get referral information bundled with intent
        String referrer = intent.getStringExtra("referrer");
        Log.d("InstallReceiver", "referrer = " + referrer);

        // Send the referral information to Google Analytics server
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setDebug(true);
        tracker.startNewSession("UA-XXXXXXXX-X", context);
        // The referrer extra can be absent. The install page view is still recorded.
        if(null != referrer) {
            tracker.setReferrer(referrer);
        }
        tracker.trackPageView("/AppInstall");
        // Queued hits are sent before the session ends.
        tracker.dispatch();
        tracker.stopSession();
        Log.d("InstallReceiver", "onReceive exiting");
        AarkiInstallReceiver air = new AarkiInstallReceiver();
        // The same broadcast is forwarded to a second receiver, so both see the install.
        air.onReceive(context, intent);
    }
}
