/*
 * Tracks location through the Google Play services fused location API and hands each new fix to
 * the listener inherited from LocationProvider. The constructor registers a local broadcast
 * receiver for the result action, builds a GoogleApiClient and starts connecting. startTracking,
 * startPowerSaving and stopTracking only change period, minDistance and powerSaving under the
 * object lock and then call applyTracking. applyTracking turns that state into a request or a
 * removal, but only after onConnected has set connected. A WakeAlarm reapplies the active request
 * after each period plus a configured delay, and reset undoes the constructor's registration,
 * connection and alarm.
 */
package com.fenbetia.spi.fused;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.fenbetia.spi.AndroidReceiver;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.platform.LocationConverter;
import com.fenbetia.spi.power.WakeAlarm.AlarmListener;
import com.fenbetia.spi.power.WakeAlarm;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.MathUtil;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WpsConfig;

public class FusedLocationProvider extends LocationProvider
                                   implements GoogleApiClient.ConnectionCallbacks,
                                              GoogleApiClient.OnConnectionFailedListener {
    private final   Context                  context;
    private final   PendingIntent            pendingIntent;
    /**
     * Registered in the constructor for the local result action and unregistered in reset; it
     * forwards the extracted result to onLocationResult, which takes the provider's lock.
     */
    private final   BroadcastReceiver        locationReceiver    = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            onLocationResult(LocationResult.extractResult(intent));
        }
    };
    private final   FusedLocationProviderApi fusedApi;
    private final   GoogleApiClient          client;

    /**
     * Set by onConnected and cleared on failure or suspension. While it is false, applyTracking
     * does nothing, so a start made before the connection completes only takes effect when
     * onConnected calls applyTracking.
     */
    private boolean       connected = false;
    /**
     * -1 means tracking is off. isTracking() reports the provider as on only while period >= 0.
     */
    private long          period    = -1;
    /**
     * Zero means no displacement filter, because requestUpdates only sets the smallest
     * displacement when this is above 0.
     */
    private float         minDistance;
    /**
     * When true and no period is set, applyTracking asks for no-power updates; startTracking and
     * stopTracking clear it.
     */
    private boolean       powerSaving;
    /**
     * Replaced on each result that carries a location; getLocation hands out a clone.
     */
    private LocationFix   lastLocation;
    final           WakeAlarm powerSaver;  // Schedules tracking restarts

    final Logger log = Logger.forClass(getClass());

    public
     FusedLocationProvider(final ContextSource contextSource) {
        context = ((ContextHolder)contextSource).getContext();

        // The same PendingIntent is used for requesting and removing updates, so removeUpdates
        // cancels whatever requestUpdates last asked for.
        pendingIntent = AndroidReceiver.createPendingIntent(context, 2);

        LocalBroadcastManager.getInstance(context).registerReceiver(
            locationReceiver,
            new IntentFilter("com.fenbetia.spi.LOCATION_RESULT")
        );

        fusedApi = LocationServices.FusedLocationApi;
        client   = new GoogleApiClient.Builder(context)
                                      .addConnectionCallbacks(this)
                                      .addOnConnectionFailedListener(this)
                                      .addApi(LocationServices.API)
                                      .build();

        log.debug("connecting to Google services");

        // Connecting is asynchronous; the outcome arrives later through onConnected or
        // onConnectionFailed.
        client.connect();

        powerSaver = WakeAlarm.create(contextSource, "GoogleFlp");
        powerSaver.setListener(
            new AlarmListener() {
                @Override
                public void onAlarm() {
                    // On each alarm the current state is re-requested; while tracking,
                    // applyTracking also schedules the next alarm, so restarts repeat until
                    // tracking stops.
                    log.debug("restarting tracking");

                    applyTracking();
                    powerSaver.release();
                }
            }
        );
    }

    /**
     * Builds one fused request from the given priority and interval plus the stored minDistance; a
     * fastest interval of 0 lets results arrive more often than the interval when locations are
     * available sooner.
     */
    private void requestUpdates(final int priority, final long  interval) {
        if (log.isDebugEnabled()) {
            log.debug("requesting updates: %d with %s",
                      priority, DurationFormatter.formatDuration(interval));
        }

        LocationRequest request = new LocationRequest();

        request.setPriority(priority);
        request.setInterval(interval);
        request.setFastestInterval(0);

        if (minDistance > 0) {
            request.setSmallestDisplacement(minDistance);
        }

        // Requesting again with the same PendingIntent replaces the earlier request rather than
        // adding a second one.
        fusedApi.requestLocationUpdates(client, request, pendingIntent);
    }

    /**
     * Runs on the receiver's thread and holds the same lock as the tracking changes. A result
     * without a last location is dropped and the listener is not notified. isTracking() here only picks
     * the diagnostic label: active when a period is set.
     */
    private synchronized void
     onLocationResult(final LocationResult result) {
        Location location = result.getLastLocation();

        if (location == null) {
            log.warn("received null location");

            return;
        }

        // Stamped with the time of receipt from Timestamp.obtain(), not taken from the platform
        // location alone.
        lastLocation = LocationConverter.fromLocation(location, Timestamp.obtain());

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(
                ReportJson.fixRequestReport(
                    lastLocation,
                    isTracking() ? "flp_active"
                           : "flp_passive"
                )
            );
        }

        log.debug("new location: " + location);

        notifyListener();
    }

    private void
     scheduleRestart(final long interval) {
        if (WpsConfig.isGoogleLocationRestartEnabled()) {
            // For example, a 10000 ms period with a 5000 ms configured restart delay fires the
            // alarm after 15000 ms. Nothing is scheduled when restarts are disabled in the config.
            long delay = interval + WpsConfig.getGoogleLocationRestartDelay();

            if (log.isDebugEnabled()) {
                log.debug("scheduling restart in: %s", DurationFormatter.formatDuration(delay));
            }

            powerSaver.scheduleAlarm(delay);
        }
    }

    /**
     * Chooses among three cases: a high-accuracy request at the stored period plus a restart alarm
     * while tracking, a no-power request with interval 0 in power saving, or removal of updates
     * otherwise. It is package-private so the alarm listener can call it.
     */
    final synchronized void
     applyTracking() {
        if (!connected) {
            return;
        }

        try {
            if (isTracking()) {
                requestUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY, period);
                scheduleRestart(period);
            } else if (powerSaving) {
                requestUpdates(LocationRequest.PRIORITY_NO_POWER, 0);
            } else {
                removeUpdates();
            }
        } catch (SecurityException e) {  // User did not grant permission :-(
            // The state fields keep their new values when the request is refused, so a later
            // applyTracking, from onConnected or the alarm, tries again.
            log.warn("location request failed", e);
        }
    }

    private void
     removeUpdates() {
        log.debug("removing updates");

        fusedApi.removeLocationUpdates(client, pendingIntent);
    }

    @Override
    protected LocationProvider
     createProvider(final ContextSource contextSource, final String name) {
        return new FusedLocationProvider(contextSource);
    }

    @Override
    public void
     reset() {
        // Stopping first clears the state and removes updates while the client may still be
        // connected, before the receiver, client and alarm are torn down.
        stopTracking();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);

        log.debug("disconnecting from Google services");

        client.disconnect();
        powerSaver.destroy();
    }

    @Override
    public void
     start(final long period) {
        startTracking(period, 0);
    }

    @Override
    public synchronized void
     startTracking(final long period, final float minDistance) {
        if (period < 0) {
            throw new IllegalArgumentException("invalid period: " + period);
        }
        if (minDistance < 0) {
            throw new IllegalArgumentException("invalid minDistance: " + minDistance);
        }

        // Distances within 0.1 count as equal: 5.0 followed by 5.05 with the same period returns
        // here. In power saving the stored period is -1, so it never matches a valid period.
        if ((period == this.period) && MathUtil.nearlyEqual(minDistance, this.minDistance, 0.1f)) {
            log.debug("tracking parameters haven't changed");

            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(
                ReportJson.locationRequestReport(
                    true, "flp_active",
                    Long.valueOf(period)
                )
            );
        }

        if (log.isDebugEnabled()) {
            log.debug(
                "starting tracking: %s %.1f", DurationFormatter.formatDuration(period), minDistance
            );
        }

        this.period      = period;
        powerSaving      = false;
        this.minDistance = minDistance;

        applyTracking();
    }

    /**
     * Requests entering a power saving mode.
     *
     * @see LocationProvider#startPowerSaving()
     *
     * @return always true
     */
    @Override
    public synchronized boolean
     startPowerSaving() {
        // An existing power-saving request is left as is and still reports success.
        if (powerSaving) {  // NOP
            return true;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(
                ReportJson.locationRequestReport(true, "flp_passive",
                                                  null)
            );
        }

        log.debug("switching to power saving mode");

        // Clearing period makes isTracking() false, so applyTracking takes the no-power branch with
        // interval 0.
        period      = -1;
        minDistance = 0;
        powerSaving = true;

        applyTracking();

        return true;
    }

    /**
     * Is this provider on?
     *
     * @return {@code true} if this provider was previously started with {@link #start}
     * or {@code false} otherwise.
     */
    @Override
    public synchronized boolean
     isTracking() {
        return period >= 0;
    }

    /**
     * Turns this provider off, assuming it was on in the first place.
     * <p>
     * @see #isTracking
     */
    @Override
    public synchronized void
     stopTracking() {
        // With neither mode on, no diagnostics record is made and no removal is requested.
        if (!powerSaving && !isTracking()) {
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(
                ReportJson.locationRequestReport(
                    false,
                    isTracking() ? "flp_active"
                           : "flp_passive",
                    null
                )
            );
        }

        log.debug("stopping tracking");

        // Clearing both flags makes applyTracking take the removal branch.
        period      = -1;
        powerSaving = false;

        applyTracking();
    }

    /**
     * Returns the last location or null if no location is available right now. The fix returned is
     * not necessarily fresh, check its timestamp.
     *
     * @return the last location or null
     */
    @Override
    public synchronized LocationFix
     getLocation() {
        // A clone keeps callers from changing the stored fix.
        return (lastLocation == null) ? null : lastLocation.clone();
    }

    @Override
    public synchronized void
     onConnected(final Bundle bundle) {
        connected = true;

        log.debug("connected to Google services");

        // Applies whatever state startTracking, startPowerSaving or stopTracking set while
        // disconnected.
        applyTracking();
    }

    @Override
    public synchronized void
     onConnectionFailed(final ConnectionResult result) {
        // Later applyTracking calls do nothing until onConnected runs again.
        connected = false;

        log.critical("failed to connect to Google services");
    }

    @Override
    public synchronized void
     onConnectionSuspended(final int status) {
        connected = false;

        log.warn("connection to Google services was suspended: " + status);
    }
}
