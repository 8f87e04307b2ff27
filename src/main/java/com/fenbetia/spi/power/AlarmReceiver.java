/*
 * Forwards each alarm broadcast it receives to receivers registered with the app's local broadcast
 * manager, then logs the action at debug level.
 */
package com.fenbetia.spi.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenbetia.spi.report.Logger;

/**
 * Receive alarm, and relay it to the interested party
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // The same intent is re-sent, so its action is kept and only local receivers whose filter
        // matches that action get it, such as the one WakeAlarmImpl registers.
        broadcastManager.sendBroadcast(intent);

        Logger log = Logger.getLogger(getClass());

        log.debug("relaying alarm for: " + intent.getAction());
    }
}
