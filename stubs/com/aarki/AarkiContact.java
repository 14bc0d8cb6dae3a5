// Stand-in for the Aarki ad SDK's AarkiContact, which can't be had here: it only logs the
// registration that the app asks for.
package com.aarki;

import android.content.Context;
import android.util.Log;

public class AarkiContact {
    public static void registerApp(Context context, String securityKey, String clientKey) {
        Log.i("AarkiContact", "registerApp " + context.getPackageName() + " securityKey=" + securityKey + " clientKey=" + clientKey);
    }
}
