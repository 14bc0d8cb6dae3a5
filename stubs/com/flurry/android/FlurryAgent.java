// Stand-in for the Flurry analytics SDK's FlurryAgent, which can't be had here: it only logs the
// sessions and page views that the app reports.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "onStartSession " + context.getClass().getSimpleName() + " apiKey=" + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }
}
