// Stand-in for the Tapjoy SDK's TapjoyConnect, which can't be had here: it only logs the connect
// request that the app makes.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i("TapjoyConnect", "requestTapjoyConnect " + context.getPackageName() + " appId=" + appId + " secretKey=" + secretKey);
    }
}
