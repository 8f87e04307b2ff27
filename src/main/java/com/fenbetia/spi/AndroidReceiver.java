/*
 * Receives the broadcasts fired by PendingIntents from createPendingIntent. Each one first
 * triggers a wake-up broadcast to this app's own package. The intent is then classified as an
 * activity-recognition result, a location result or a geofence transition, and re-broadcast
 * locally under the matching action after a delay. Intents matching none of these get only the
 * wake-up broadcast.
 */
package com.fenbetia.spi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

public class AndroidReceiver extends BroadcastReceiver {

    /**
     * Mutable, since Play services adds its results to the intent. FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same requestCode instead of
     * creating another; different codes give separate ones.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode) {
        // An explicit component intent, so the PendingIntent can only be delivered to this
        // receiver class.
        final Intent intent = new Intent(context, AndroidReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so the delayed runnable runs
     * on the thread that called onReceive.
     */
    private void sendDelayedBroadcast(final Context context, final String action, final Intent intent) {
        // re-broadcast the intent locally after one second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Mutates the received intent in place, replacing its action so that local
                // listeners filter on the result type; the extras from Play services travel along
                // unchanged.
                intent.setAction(action);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }, 1000);
    }

    /**
     * GeofencingEvent.fromIntent may return null, and an event only counts when it has a positive
     * transition type, a triggering location and triggering geofences.
     */
    public static boolean isGeofenceIntent(Intent intent) {
        //check geofence intent info
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        return geofencingEvent!=null &&
                geofencingEvent.getGeofenceTransition() > 0 &&
                geofencingEvent.getTriggeringLocation() != null &&
                geofencingEvent.getTriggeringGeofences() != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sent before classification, so every received intent triggers it, including the ones
        // dropped below; setPackage keeps delivery inside this app.
        Intent serviceIntent = new Intent("com.fenbetia.wps.WAKEUP");
        serviceIntent.setPackage(context.getPackageName());
        context.sendBroadcast(serviceIntent);

        final String resultAction;
        // The checks run in this order and the first match wins, so an intent holding an activity
        // result is never treated as a location or geofence result.
        if (ActivityRecognitionResult.hasResult(intent)) {
            resultAction = "com.fenbetia.spi.ACTIVITY";
        } else if (LocationResult.hasResult(intent)){
            resultAction = "com.fenbetia.spi.LOCATION_RESULT";
        } else if (AndroidReceiver.isGeofenceIntent(intent)){
            resultAction = "com.fenbetia.spi.GEOFENCE_TRANSITION";
        } else {
            return;
        }

        sendDelayedBroadcast(context, resultAction, intent);
    }
}
