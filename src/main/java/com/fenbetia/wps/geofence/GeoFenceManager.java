/*
 * Keeps the set of registered fence trackers, feeds each accepted location fix to them, and
 * invokes a fence's callback when the fence turns triggered. Locations arrive through
 * updateLocation, either directly or from the optional native geofencer's listener. They are
 * filtered, stored as lastLocation and passed to triggerFence for every fence. A fence must get
 * its first fix before it can fire; until then it sits in untriggeredFences, and getScanTime and
 * getNextTriggerTime then fall back to period-based polling. setUserPeriod must be given a
 * positive period before scan or trigger times are requested while fences exist, or fencePeriod
 * throws.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.geofence.GeofenceException;
import com.fenbetia.spi.geofence.GeofenceListener;
import com.fenbetia.spi.geofence.GeofenceManager;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.CollectionUtils.NotPredicate;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoFenceManager implements GeofenceListener {
    private final Logger logger = Logger.getLogger(GeoFenceManager.class);
    /**
     * Null when config disables native geofencing or it could not be created; every use checks for
     * null.
     */
    private final GeofenceManager nativeGeofencer;
    private final Set<GeoFenceTracker> fences = new HashSet<>();
    /**
     * Trackers that have no fix yet, despite the name; allInitialized is true only when this set
     * is empty.
     */
    private final Set<GeoFenceTracker> untriggeredFences = new HashSet<>();
    /**
     * Most recent accepted fix, cleared by clearLocation; timeToTrigger reads it and needs it
     * non-null.
     */
    private LocationFix lastLocation = null;
    /**
     * Stays -1 until setUserPeriod is called; fencePeriod rejects any value at or below zero.
     */
    private long userPeriod = -1;

    private GeoFenceManager(ContextSource contextSource) {
        nativeGeofencer = createNativeGeofencer(contextSource);
        if (nativeGeofencer != null) {
            nativeGeofencer.setListener(this);
        }
    }

    /**
     * A fence period of 0 means the user period is used: with a user period of 10000, fence period
     * 0 gives 10000 and fence period 5000 gives 5000.
     */
    long fencePeriod(GeoFenceTracker fence) {
        if (userPeriod <= 0) {
            throw new IllegalStateException("user period must be greater than zero");
        }
        final long period = fence.getFence().getPeriod();
        return (period == 0) ? userPeriod : period;
    }

    /**
     * Subtracts lastLocation's millisUntil(t) from the tracker's millis-to-reach; 60000 and 20000
     * give 40000, and the result can go negative.
     */
    private long timeToTrigger(GeoFenceTracker f, Timestamp t) {
        return f.getMillisToReach() - lastLocation.getTimestamp().millisUntil(t);
    }

    public static GeoFenceManager create(ContextSource contextSource) {
        return new GeoFenceManager(contextSource);
    }

    private List<Long> computeScanTimes(List<GeoFenceTracker> triggeredFences, Timestamp now) {
        List<Long> scanTimes = new ArrayList<>(triggeredFences.size());
        for (GeoFenceTracker f : triggeredFences) {
            scanTimes.add(nextScanTime(f, now));
        }
        return scanTimes;
    }

    /**
     * Uses |= rather than || so that every fence is updated even after one has fired, then sends a
     * single diagnostics report if any fired. Callers pass a copy or a singleton because a
     * callback can remove fences from the live set.
     */
    private void triggerFences(Set<GeoFenceTracker> fences, LocationFix loc) {
        boolean anyTriggered = false;
        for (GeoFenceTracker f : fences) {
            anyTriggered |= triggerFence(f, loc);
        }
        if (Diagnostics.isEnabled() && anyTriggered) {
            Diagnostics.report(ReportJson.fixRequestReport(loc, "triggering"));
        }
    }

    /**
     * Fires only when an already initialized fence goes from not triggered to triggered. The
     * update that gives a fence its first fix only removes it from untriggeredFences and never
     * calls back, even when the fence starts out triggered.
     */
    private boolean triggerFence(GeoFenceTracker fence, LocationFix loc) {
        final boolean isDebug = logger.isDebugEnabled();

        final WPSGeoFence f = fence.getFence();
        final boolean wasInitialized = fence.hasFix();
        final boolean wasTriggered = fence.isTriggered();

        // Update fence
        fence.update(loc);

        if (!wasInitialized) {
            if (!fence.hasFix()) {
                if (isDebug) {
                    logger.debug("geofence is still not initialized");
                }
            } else {
                // Fence was initialized
                if (isDebug) {
                    logger.debug("geofence is initialized to %s",
                                 (fence.isTriggered() ? "triggered" : "not triggered"));
                }
                untriggeredFences.remove(fence);
            }
            return false;
        }
        // Fence was already initialized
        assert (!untriggeredFences.contains(fence));
        assert (fence.hasFix());

        // Re-use results of last calculation to determine if the fence is
        // currently triggered.
        if (!fence.isTriggered()) {
            if (isDebug) {
                logger.debug((wasTriggered ? "geofence %s became not triggered" : "geofence %s is still not triggered"),
                             f);
            }
            return false;
        }
        // Still triggered since the previous update, so the callback fires once per entry, not on
        // every fix.
        if (wasTriggered) {
            if (isDebug) {
                logger.debug("geofence %s already triggered", f);
            }
            return false;
        }

        // TRIGGER!
        if (logger.isInfoEnabled()) {
            logger.info("triggering geofence " + f);
        }
        try {
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(GeofenceMessages.createTransitionMessage("dravizo-wps",
                                                      fence.getDescription(),
                                                      GeoFenceHelper.transitionCode(f.getType()),
                                                      loc.getTime(),
                                                      GeoFenceHelper.getRatio(fence)));
            }
            // WPS_STOP from the callback, or any throwable it raises, removes the fence. Either
            // way the method still returns true, since the fence did fire.
            WPSContinuation c = fence.getCallback().handleGeoFence(f, loc);

            if (c == WPSContinuation.WPS_STOP) {
                logger.debug("user callback returned WPS_STOP for geofence " + f);
                removeGeoFence(fence);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps one failing callback from aborting the loop over the
            // remaining fences in triggerFences.
            logger.error("user callback failed with exception", t);
            removeGeoFence(fence);
        }
        return true;
    }

    /**
     * Never earlier than the fence period: toTrigger 40000 with period 30000 gives 40000, and
     * toTrigger -5000 gives 30000.
     */
    private long nextScanTime(GeoFenceTracker fence, Timestamp now) {
        final long toTrigger = timeToTrigger(fence, now);
        final long period = fencePeriod(fence);
        return Math.max(toTrigger, period);
    }

    /**
     * Returns null instead of throwing when config disables native geofencing or creation fails
     * with GeofenceException, so the manager then works without it.
     */
    private GeofenceManager createNativeGeofencer(ContextSource contextSource) {
        if (!WpsConfig.isGoogleGeofencingEnabled()) {
            return null;
        }
        try {
            return GeofenceManager.create(contextSource,
                                                                 "GOOGLE");
        } catch (GeofenceException e) {
            return null;
        }
    }

    /**
     * A window of zero or less disables recency. Otherwise the fix is recent when the time elapsed
     * since it is at most the window.
     */
    private static boolean isLocationRecent(LocationFix lastLocation) {
        final long geofenceWindow = WpsConfig.getGeofenceLastLocationWindow();
        return (geofenceWindow > 0
                    && lastLocation.getTimestamp().elapsed() <= geofenceWindow);
    }

    /**
     * Despite the name, the negated predicate keeps the fences that are not triggered, which are
     * the only ones that can still fire.
     */
    private List<GeoFenceTracker> getTriggeredFences() {
        return CollectionUtils.toList(CollectionUtils.filtered(fences,
                                                                       NotPredicate.of(new TriggeredPredicate())));
    }

    /**
     * Among fences not yet triggered, picks the one with the smallest TriggerTimeComparator key;
     * returns null when there are none.
     */
    private GeoFenceTracker getNextTriggerFence() {
        final List<GeoFenceTracker> triggeredFences = getTriggeredFences();
        return triggeredFences.isEmpty() ? null : Collections.min(triggeredFences,
                                                                  new TriggerTimeComparator(this));
    }

    private boolean allInitialized() {
        return untriggeredFences.isEmpty();
    }

    /**
     * Returns Long.MAX_VALUE when there is nothing to wait for, either because there are no fences
     * or because every fence is triggered. Without a location, or while some fence lacks a fix, it
     * polls at a fence period. Otherwise it takes the smallest nextScanTime among fences not yet
     * triggered.
     */
    public synchronized long getScanTime(Timestamp now) {
        if (fences.isEmpty()) {
            // nothing to do
            logger.debug("no geofences exist");
            return Long.MAX_VALUE;
        }

        if (lastLocation == null || !allInitialized()) {
            logger.debug("no last known location when geofences exist");
            // Uses the smallest period across all fences; a fence period of 0 counts as the user
            // period here too.
            final GeoFenceTracker minPeriodFence = Collections.min(fences, new ScanTimeComparator(this));
            return fencePeriod(minPeriodFence);
        }

        // get time to smallest scan time

        final List<GeoFenceTracker> triggeredFences = getTriggeredFences();
        if (triggeredFences.isEmpty()) {
            // all fences triggered!
            logger.debug("all geofences are triggered");
            return Long.MAX_VALUE;
        }
        final List<Long> scanTimes = computeScanTimes(triggeredFences, now);
        // For example, untriggered fences with scan times 40000 and 30000 give 30000.
        final Long smallestTime = Collections.min(scanTimes);
        logger.debug("using smallest time to scan: " + DurationFormatter.formatDuration(smallestTime));
        return smallestTime;
    }

    /**
     * Returns null when GeoFenceTracker.create does. The diagnostics region keeps the shape as it
     * is, while the native geofencer always gets a circle.
     */
    public synchronized WPSGeoFence.Handle addGeoFence(
            WPSGeoFence fence, GeoFenceCallback callback) {
        final GeoFenceTracker h = GeoFenceTracker
                                                  .create(fence, callback);
        if (h == null) {
            return null;
        }
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(GeofenceMessages.createRegionMessage("dravizo-wps",
                                                                   GeoFenceHelper.toNativeGeoFence(h, false)));
        }
        fences.add(h);
        if (nativeGeofencer != null) {
            nativeGeofencer.addGeofence(GeoFenceHelper.toNativeGeoFence(h, true));
        }

        // update fence's triggered state using last location (if available)
        // or update immediately if the fence can possibly be triggered right now.
        // If the triggeredness of the fence can't be checked now, wait until next
        // location update.

        if (lastLocation != null && (h.isTriggered() || (isLocationRecent(lastLocation)))) {
            // The tracker was just created, so if it has no fix yet this update only initializes
            // it; triggerFence never fires on a fence's first fix.
            logger.debug("updating new geofence using last location: " + lastLocation);
            triggerFences(Collections.singleton(h), lastLocation);
        }

        // This runs after the attempt above, so a fence that got its fix there never enters the
        // set.
        if (!h.hasFix()) {
            // Fence cannot be updated yet.
            untriggeredFences.add(h);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("added geofence handle: " + h);
        }
        return h;
    }

    /**
     * Returns WPS_ERROR for a handle that is not a tracker, and WPS_GEOFENCE_ERROR when the
     * tracker is not registered, for example on a second removal. It is also reached from
     * triggerFence while updateLocation holds the monitor, which works because Java monitors are
     * reentrant.
     */
    public synchronized WPSReturnCode removeGeoFence(WPSGeoFence.Handle fenceHandle) {
        if (!(fenceHandle instanceof GeoFenceTracker)) {
            logger.warn("trying to remove an invalid geofence handle: " + fenceHandle.getClass());
            return WPSReturnCode.WPS_ERROR;
        }
        GeoFenceTracker h = (GeoFenceTracker) fenceHandle;
        if (fences.remove(h)) {
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(GeofenceMessages.createRemoveMessage("dravizo-wps",
                                                                       h.getDescription()));
            }
            // Also drops the fence from the uninitialized set, so a removed fence cannot keep
            // allInitialized false.
            untriggeredFences.remove(h);
            if (nativeGeofencer != null) {
                nativeGeofencer.removeGeofence(h.getDescription());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("removed geofence handle: " + h);
            }
            return WPSReturnCode.WPS_OK;
        }
        if (logger.isWarnEnabled()) {
            logger.warn("trying to remove a nonexistent geofence: " + h);
        }
        return WPSReturnCode.WPS_GEOFENCE_ERROR;
    }

    /**
     * Until a new fix arrives, getScanTime polls by period and getNextTriggerTime returns 0 while
     * fences exist.
     */
    public synchronized void clearLocation() {
        lastLocation = null;
    }

    /**
     * Not validated here; a value at or below zero makes fencePeriod throw later.
     */
    public synchronized void setUserPeriod(long userPeriod) {
        logger.debug("user period was updated to: " +
                     DurationFormatter.formatDuration(userPeriod));
        this.userPeriod = userPeriod;
    }

    /**
     * Ignores null, extrapolated and unreliable fixes, and any fix whose timestamp compares
     * greater than the stored fix's. An accepted fix replaces lastLocation and is run against a
     * copy of the fence set, because callbacks may remove fences during the loop.
     */
    public synchronized void updateLocation(LocationFix location) {
        if (location == null) {
            logger.debug("no location available for geofencing");
            return;
        }

        if (location.isExtrapolated()) {
            logger.debug("discarding extrapolated location: " + location);
            return;
        }

        if (!location.isReliable()) {
            logger.debug("discarding unreliable location: " + location);
            return;
        }

        if (lastLocation != null
                && location.getTimestamp().compareTimestamp(lastLocation.getTimestamp()) > 0) {
            logger.debug("discarding old location: %s (last location: %s)", location, lastLocation);
            return;
        }
        logger.debug("location was updated: " + location);
        lastLocation = location;

        triggerFences(new HashSet<>(fences), lastLocation);
    }

    /**
     * Ignores the fence ids and transition type; only the fix drives evaluation, through
     * updateLocation, which takes the lock.
     */
    @Override
    public void onGeofencesTriggered(LocationFix loc, List ids, int transitionType) {
        if (logger.isDebugEnabled()) {
            logger.debug("updating location from a native geofence trigger: " + loc);
        }
        updateLocation(loc);
    }

    public synchronized int getFenceCount() {
        return fences.size();
    }

    /**
     * Returns 0 while fences exist but there is no location or some fence lacks a fix. Returns
     * Long.MAX_VALUE when no fence is left untriggered, including when there are no fences at all.
     * Otherwise returns timeToTrigger of the fence chosen by getNextTriggerFence.
     */
    public synchronized long getNextTriggerTime(Timestamp now) {
        final long triggerTime;
        if ((lastLocation == null || !allInitialized()) && !fences.isEmpty()) {
            triggerTime = 0;
        } else {
            final GeoFenceTracker next = getNextTriggerFence();
            triggerTime = (next == null) ? Long.MAX_VALUE : timeToTrigger(next, now);
        }
        return triggerTime;
    }

    /**
     * Always returns Long.MAX_VALUE; now is not used.
     */
    public synchronized long getMaxTimeToNextChange(Timestamp now) {
        logger.debug("using max time to next change");
        return Long.MAX_VALUE;
    }
}
