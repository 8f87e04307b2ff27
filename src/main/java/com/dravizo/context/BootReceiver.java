package com.dravizo.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Initializes the Accelerator SDK when a broadcast is received.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Repeated broadcasts are harmless, since init keeps the first manager and ignores later
        // calls.
        Accelerator.init(context);
    }
}
