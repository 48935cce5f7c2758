/*
 * Logs each broadcast it receives; on boot completion it asks the application object to schedule
 * the periodic mail check again.
 */
package com.elnerel.PM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppUtils.logDebug("BootReceiveronReceive: " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            ((ProfiMailApp)context.getApplicationContext()).scheduleMailCheck();
    }
}
