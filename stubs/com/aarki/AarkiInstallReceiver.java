// Stand-in for the Aarki ad SDK's install-referrer receiver, which can't be had here: it only logs
// the referrer that reached it.
package com.aarki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AarkiInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AarkiInstallReceiver", intent.getAction() + " referrer=" + intent.getStringExtra("referrer"));
    }
}
