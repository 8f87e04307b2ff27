/*
 * Decides a drive-in by matching GPS fixes against a geofence built from the fence's options.
 * start stores the callback, begins tracking with a zero distance threshold and schedules a
 * tracking timeout. Each provider event reaches onGpsLocation through the scheduler. That method
 * feeds the geofence tracker and retunes the tracking threshold and period as the distance
 * changes. Inside the region, a slow fix passes the filter at once, while a fix below the max
 * speed waits for a slow-drive timeout. The aborted and passed flags stop all further work after a
 * cancel or a pass.
 */
package com.dravizo.context;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.provider.LocationProviderException;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.FilterTrace;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.geofence.GeoFenceHelper;
import com.fenbetia.wps.geofence.GeoFenceResult;
import com.fenbetia.wps.geofence.GeoFenceState;
import com.fenbetia.wps.geofence.GeoFenceTracker;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Drive-in filter implementation based on spatial analysis of consecutive GPS locations
 */

class SpatialDriveInFilter implements ContextRequest {
    /**
     * Environment
     */
    final FenceStore environment; 

    /**
     * Fence to be tracked
     */
    final FenceKey fence;

    /**
     * Fence parameters
     */
    private final FenceInfo fenceOptions;

    /**
     * Filter config
     */
    private final FilterConfig config;

    /**
     * Logger
     */
    final Logger logger;

    /**
     * Callback to be notified when the fence is reached
     */
    private RequestCallback callback;

    /**
     * True if filter was aborted
     */
    boolean aborted;

    /**
     * True if filter was already successfully passed
     */
    private boolean passed;

    /**
     * Pending timeout runnable for the GPS tracking period
     */
    Runnable trackingTimeout;

    /**
     * Pending timeout runnable used to pass drive-in event if the speed remained low
     * for a certain period of time
     */
    Runnable slowDriveTimeout;

    /**
     * Current geofence tracker
     */
    private GeoFenceTracker geofence;

    /**
     * Distance threshold to be used for deciding when notification should be posted
     */
    private float distanceThreshold;

    /**
     * Time when tracking was originally started or its parameters were last updated
     */
    private Timestamp lastUpdate;

    /**
     * GPS location provider
     */
    final LocationProvider gpsProvider;

    /**
     * Constructor
     *
     * @param environment filter environment
     * @param fence       fence to be tracked
     * @param fenceOptions  parameters associated with the fence
     * @param config      filter configuration
     */
    SpatialDriveInFilter(FenceStore environment, FenceKey fence, FenceInfo fenceOptions, FilterConfig config) {
        this.environment = environment;
        this.fence = fence;
        this.fenceOptions = fenceOptions;
        this.config = config;
        logger = Logger.getLogger(getClass());
        callback = null;
        aborted = false;
        passed = false;
        trackingTimeout = null;
        slowDriveTimeout = null;
        geofence = null;
        distanceThreshold = 0.0f;
        lastUpdate = null;
        // createGpsProvider reads environment, config, fence and logger, so it has to run after
        // those fields are assigned.
        gpsProvider = createGpsProvider();

        // Without a provider, the filter is still built, but no listener is attached. No location
        // events reach it, and updateGpsTracking only logs an error.
        if (gpsProvider == null) {
            return;
        }

        // Provider events go through the listener, which posts onGpsLocation to the scheduler
        // instead of running it during the event.
        gpsProvider.attach(new DriveInLocationListener(this));
    }

    private LocationProvider createGpsProvider() {
        // This label is used only by the TimedLocationWrapper that is created in "filter"
        // foreground mode.
        String fgName = String.format("%s[%s]", "SpatialDriveInFilter", fence);
        String fgMode = ConfigDefaults.getForegroundMode(environment.settings.getConfig(), config.getParsedParams());
        String gpsName = ConfigDefaults.getDriveInLegacyLocationProvider(config.getParsedParams());

        if (logger.isDebugEnabled()) {
            logger.debug("GPS location provider: %s, fgMode=%s", gpsName, fgMode);
        }

        try {
            LocationProvider provider = LocationProvider.create(environment.holder, gpsName);

            if ("filter".equals(fgMode)) {
                provider = new TimedLocationWrapper(environment.holder, fgName, provider);
            }

            return provider;
        } catch (LocationProviderException e) {
            logger.error("GPS location provider is not available");
            return null;
        }
    }

    @Override
    public void start(@NotNull RequestCallback callback, Timestamp timestamp) {
        // A non-null callback means start has already run, so a second call throws instead of
        // replacing the callback.
        if (this.callback != null) {
            throw new IllegalStateException("filter called second time");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("starting drive-in filter for " + fence);
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.report(FilterTrace.progress("SpatialDriveInFilter", "starting for " + fence));
        }

        this.callback = callback;

        // With no fix, computeDistanceThreshold returns 0. Tracking therefore starts at a zero
        // threshold, which uses the noise period whenever the configured noise distance is
        // positive.
        updateGpsTracking(null, 0.0f);

        // When the tracking timeout fires, TrackingTimeoutTask only stops the provider. The filter
        // is neither passed nor cancelled and can still pass on a slow-drive timeout already
        // pending.
        scheduleTrackingTimeout();
    }

    @Override
    public void cancel() {
        if (logger.isDebugEnabled()) {
            logger.debug("aborting drive-in filter for " + fence);
        }

        if (Diagnostics.isEnabled()) {
            // The geofence tracker exists only after the first usable fix, so its removal is
            // reported only from then on.
            if (geofence != null) {
                Diagnostics.report(GeofenceMessages.createRemoveMessage("dravizo-drive-in-spatial", geofence.getDescription()));
            }

            Diagnostics.report(FilterTrace.progress("SpatialDriveInFilter", "aborting for " + fence));
        }

        stopGpsTracking();

        cancelTimeouts();

        // Tasks already posted to the scheduler check aborted, so a location task that runs after
        // cancel does nothing.
        aborted = true;
    }

    /**
     * Picks the provider update period from the distance threshold. A threshold below the noise
     * distance uses the noise period, and any other threshold uses the min period. For example,
     * with a noise distance of 100, a threshold of 60 gets the noise period.
     */
    private long computeGpsPeriod(float distance) {
        Map<String, Object> params = config.getParsedParams();
        int period;

        if (distance < ConfigDefaults.getDriveInGpsNoiseDistance(params)) {
            if (logger.isDebugEnabled()) {
                logger.debug("using gps noise period for " + fence);
            }

            period = ConfigDefaults.getDriveInGpsNoisePeriod(params);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("using gps min period for " + fence);
            }

            period = ConfigDefaults.getDriveInGpsMinPeriod(params);
        }

        return period;
    }

    /**
     * The field is overwritten without cancelling the old task. onGpsLocation, its only caller,
     * cancels the pending task first, so at most one is pending.
     */
    private void scheduleSlowDriveTimeout(Timestamp timestamp) {
        slowDriveTimeout = new SlowDriveTimeoutTask(this, timestamp);

        environment.scheduler.postDelayed("driveInSlowTimeout", slowDriveTimeout,
                ConfigDefaults.getDriveInSlowDriveTimeout(config.getParsedParams()));
    }

    /**
     * Restarts provider tracking with a new threshold and period. Nothing is done once the filter
     * has ended, or when computeDistanceThreshold returns null because the change is too small.
     */
    private void updateGpsTracking(LocationFix location, float distance) {
        if (gpsProvider == null) {
            logger.error("GPS location provider is not initialized");
            return;
        }

        if (aborted || passed) {
            return;
        }

        Float distanceThreshold;

        if ((distanceThreshold = computeDistanceThreshold(location, distance)) == null) {
            return;
        }

        long period = computeGpsPeriod(distanceThreshold);

        if (logger.isDebugEnabled()) {
            logger.debug("updating gps tracking with distance threshold %.1f and period %s for %s", distanceThreshold,
                    DurationFormatter.formatDuration(period), fence);
        }

        this.distanceThreshold = distanceThreshold;
        // The stored threshold and time feed the change checks of the next
        // computeDistanceThreshold call.
        lastUpdate = Timestamp.obtain();

        gpsProvider.startTracking(period, distanceThreshold);
    }

    /**
     * Returns the next tracking distance threshold, or null to keep the current one. enterDistance
     * is the distance to the region, and it is 0 inside.
     */
    private Float computeDistanceThreshold(LocationFix location, float enterDistance) {
        // Only the first call, from start, has no fix or no previous update, and it gets 0.
        if (location == null || lastUpdate == null) {
            return 0.0f;
        }

        Map<String, Object> params = config.getParsedParams();
        float minSpeed = ConfigDefaults.getDriveInGpsMinSpeed(params);
        int hpe = location.getHPE();
        // A fix without a speed counts as 0 before the floor, so the speed used is never below the
        // configured minimum.
        float speed = Math.max(location.isSpeedSet() ? (float)location.getSpeed() : 0, minSpeed);
        float minDistance = ConfigDefaults.getDriveInGpsMinDistance(params);
        int followUpPeriod = ConfigDefaults.getDriveInFollowUpUpdatePeriod(params);
        int changePeriod = ConfigDefaults.getDriveInSignificantChangePeriod(params);
        // The fix's error radius is taken off the distance, with minDistance as the floor. For
        // example, 500 away with HPE 20 and minDistance 50 gives 480.
        float newDistanceThreshold = Math.max(enterDistance - hpe, minDistance);
        float distanceDiff = newDistanceThreshold - distanceThreshold;
        long elapsed = lastUpdate.elapsed();

        if (logger.isDebugEnabled()) {
            logger.debug("old distance threshold: %.1fm, new distance: %.1fm, elapsed since last update: %s for %s",
                    distanceThreshold, newDistanceThreshold, DurationFormatter.formatDuration(elapsed), fence);
        }

        // A stored threshold of zero or less, as right after start, skips both change checks.
        if (distanceThreshold <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("calculating first distance threshold for " + fence);
            }
        } else if (distanceDiff >= 0) {
            if (distanceDiff < (changePeriod * speed) / 1000) {
                if (logger.isDebugEnabled()) {
                    logger.debug("distance didn't change too much for " + fence);
                }
                return null;
            }

            if (elapsed <= followUpPeriod) {
                if (logger.isDebugEnabled()) {
                    logger.debug("fast location update and distance remained within the threshold range for " + fence);
                }
                return null;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("distance changed significantly for " + fence);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("moved closer than the previous distance threshold for " + fence);
            }
        }

        // The threshold is reduced by the step that the speed covers over one follow-up period,
        // floored at minDistance. Continuing the example, speed 10 and a follow-up of 5000 give
        // max(480 - 50, 50) = 430.
        float result = Math.max(newDistanceThreshold - (speed * followUpPeriod / 1000), minDistance);

        return result;
    }

    /**
     * Ends the filter once. It stops GPS and both timeouts, sets passed, and then reports the
     * timestamp.
     */
    void notifyPassed(Timestamp timestamp) {
        if (aborted || passed) {
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.report(GeofenceMessages.createTransitionMessage("dravizo-drive-in-spatial", geofence.getDescription(), 1,
                    System.currentTimeMillis(), GeoFenceHelper.getRatio(geofence)));
            Diagnostics.report(GeofenceMessages.createRemoveMessage("dravizo-drive-in-spatial", geofence.getDescription()));
            Diagnostics.report(FilterTrace.passed("SpatialDriveInFilter", "passed for " + fence));
        }

        stopGpsTracking();

        cancelTimeouts();

        // passed is set before the callback, so a call back into notifyPassed from within the
        // callback returns at once.
        passed = true;

        callback.onResult(timestamp);
    }

    /**
     * Builds the drive-in geofence from the fence on the first fix, then feeds every fix to its
     * tracker. If the geofence or the tracker can't be created, it returns false and leaves
     * geofence null, so the next fix tries again.
     */
    private boolean updateGeofence(LocationFix location) {
        if (geofence == null) {
            // here we create geofence that represents drive-in area
            double overlapThreshold = SettingsBuilder.getScaledSetting("DriveInOverlapThreshold", config, ConfigDefaults.getDriveInOverlapThreshold());
            Integer geometryOverride = ContextUtils.optInteger(config.getParsedParams(), "GeometryOverride");
            WPSGeoFence geofence = GeoFenceFactory.create(fence, fenceOptions, config, true, 0L, "inner", "shape", geometryOverride,
                    ConfigDefaults.getDriveInMinVenueSize(config.getParsedParams()), 
                    ConfigDefaults.getDriveInMaxSimpleVenueSize(config.getParsedParams()),
                    overlapThreshold, 1.0, overlapThreshold, 1.0);

            if (geofence == null) {
                return false;
            }

            this.geofence = GeoFenceTracker.create(geofence, null);

            if (this.geofence == null) {
                return false;
            }

            if (Diagnostics.isEnabled()) {
                Diagnostics.report(GeofenceMessages.createRegionMessage("dravizo-drive-in-spatial",
                        GeoFenceHelper.toNativeGeoFence(this.geofence, false)));
            }
        }

        geofence.update(location);

        return true;
    }

    final void onGpsLocation() {
        if (aborted || passed) {
            return;
        }

        // Every event cancels the pending slow-drive timeout, even when its fix is then rejected.
        // The timeout therefore fires only if no later event arrives before it expires.
        cancelSlowDriveTimeout();

        LocationFix location = gpsProvider.getLocation();

        if (location == null) {
            logger.debug("no valid gps location available");
            return;
        }

        // The accuracy value is needed for the threshold, so fixes without it are dropped before
        // they touch the geofence.
        if (!location.hasHPE()) {
            logger.warn("ignoring gps location with no accuracy");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("got drive-in location: %s for %s", location, fence);
        }

        if (!updateGeofence(location)) {
            logger.error("failed to update geofence with new gps location");
            return;
        }

        GeoFenceResult geofenceResult = geofence.getStatus();

        if (geofenceResult == null || geofenceResult.state == null || geofenceResult.distance == null) {
            logger.warn("last geofence placement data is not available");
            return;
        }

        boolean inside = geofenceResult.state == GeoFenceState.INSIDE;
        // Inside counts as distance 0, which gives the threshold max(0 - HPE, minDistance) =
        // minDistance, and the step then cannot go below that.
        float geofenceDistance = inside ? 0 : geofenceResult.distance.floatValue();

        // Retuning is skipped unless the provider reports that it is tracking, so a provider
        // stopped by the tracking timeout is not restarted here.
        if (gpsProvider.isTracking()) {
            updateGpsTracking(location, geofenceDistance);
        }

        // Retuning happens before this check, so a fix with no speed or too few satellites still
        // adjusts tracking.
        if (!isLocationUsable(location)) {
            logger.debug("location is not good enough for drive-in, skipping");
            return;
        }

        if (!inside) {
            logger.debug("location is outside the drive-in region, skipping");
            return;
        }

        // Three speed bands apply. Below the min speed, the filter passes at once. Below the max
        // speed, it waits for the slow-drive timeout. At or above the max speed, nothing happens.
        // With a min of 2 and a max of 8, speed 1 passes, 5 schedules the timeout and 10 is
        // ignored.
        if (location.getSpeed() < ConfigDefaults.getDriveInGpsMinSpeed(config.getParsedParams())) {
            if (logger.isDebugEnabled()) {
                logger.debug("speed %.1f is lower than min drive-in speed, passing filter for %s", location.getSpeed(), fence);
            }

            notifyPassed(location.getTimestamp());

            return;
        }

        if (location.getSpeed() < ConfigDefaults.getDriveInGpsMaxSpeed(config.getParsedParams())) {
            if (logger.isDebugEnabled()) {
                logger.debug("speed %.1f is lower than max drive-in speed, scheduling slow drive timeout for %s", location.getSpeed(), fence);
            }

            scheduleSlowDriveTimeout(location.getTimestamp());

            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("speed %.1f is higher than max drive-in speed for %s", location.getSpeed(), fence);
        }
    }

    /**
     * A fix counts only if it has a speed value and at least the configured minimum number of
     * satellites.
     */
    private boolean isLocationUsable(LocationFix location) {
        if (!location.isSpeedSet()) {
            logger.debug("location has no speed");
            return false;
        }

        int minSat = ConfigDefaults.getDriveInGpsMinSat(config.getParsedParams());
        int nSat = location.getNSat();

        if (nSat < minSat) {
            logger.debug("location has too few satellites (%d vs %d)", nSat, minSat);
            return false;
        }

        return true;
    }

    private void stopGpsTracking() {
        if (gpsProvider != null) {
            logger.debug("stopping GPS tracking");
            gpsProvider.stopTracking();
        }
    }

    private void cancelTimeouts() {
        cancelTrackingTimeout();
        cancelSlowDriveTimeout();
    }

    /**
     * The task clears trackingTimeout itself when it runs, so a later cancel has nothing left to
     * cancel.
     */
    private void scheduleTrackingTimeout() {
        trackingTimeout = new TrackingTimeoutTask(this);

        environment.scheduler.postDelayed("driveInGpsTrackingTimeout", trackingTimeout,
                ConfigDefaults.getDriveInGpsTrackingTimeout(config.getParsedParams()));
    }

    /**
     * The field is set to null after cancelling, so repeated calls from cancel and notifyPassed
     * are harmless.
     */
    private void cancelTrackingTimeout() {
        if (trackingTimeout != null) {
            environment.scheduler.cancel(trackingTimeout);
            trackingTimeout = null;
        }
    }

    private void cancelSlowDriveTimeout() {
        if (slowDriveTimeout != null) {
            environment.scheduler.cancel(slowDriveTimeout);
            slowDriveTimeout = null;
        }
    }
}
