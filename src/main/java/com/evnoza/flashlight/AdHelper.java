/*
 * Loads a banner ad into the given AdView by sending it an ad request built with no options set.
 */
package com.evnoza.flashlight;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Requests the banner ads shown in the app's screens.
 */
public class AdHelper {
    public static void getBannerAd(Activity activity, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
