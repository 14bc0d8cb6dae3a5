// Stand-in for the Google Analytics for Android tracker, which can't be had here: it only logs the
// session, referrer, page views and dispatches that the app asks for.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        Log.i(TAG, "setDebug " + debug);
    }

    public void startNewSession(String accountId, Context context) {
        Log.i(TAG, "startNewSession " + accountId);
    }

    public void setReferrer(String referrer) {
        Log.i(TAG, "setReferrer " + referrer);
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    public void dispatch() {
        Log.i(TAG, "dispatch");
    }

    public void stopSession() {
        Log.i(TAG, "stopSession");
    }
}
