/*
 * Passes an exit event once a reliable fix puts the device at least the exit distance away from
 * the fence. The distance is the placement tracker's score minus the fix's accuracy radius. start
 * passes at once when the exit distance is zero or less. Otherwise it registers as a location
 * client with period -1. A pass or a cancel unregisters it.
 */
package com.dravizo.context;

import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.FilterTrace;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

import org.jetbrains.annotations.NotNull;

class SpatialExitFilter implements ContextRequest, LocationClient {
    private final FenceKey fence;
    private final FenceStore environment;
    private final ValueProvider placementTracker;
    private final int exitDistance;
    private final Logger logger;
    private RequestCallback callback;
    private boolean aborted;

    SpatialExitFilter(FenceStore environment, ValueProvider placementTracker, FenceKey fence, int exitDistance) {
        logger = Logger.getLogger(getClass());
        aborted = false;
        this.environment = environment;
        this.placementTracker = placementTracker;
        this.fence = fence;
        this.exitDistance = exitDistance;
    }

    @Override
    public void start(@NotNull RequestCallback callback, Timestamp timestamp) {
        // A non-null callback means start already ran, so a second call throws.
        if (this.callback != null) {
            throw new IllegalStateException("filter called second time");
        }
        if (this.aborted) {
            logger.debug("already aborted for " + fence);
            return;
        }
        // The callback is stored before the shortcut, so the filter counts as started on both
        // paths.
        this.callback = callback;
        // A non-positive exit distance disables the check, and the filter passes with the start
        // timestamp.
        if (exitDistance <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("skipping distance exit filter for " + fence);
            }
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(FilterTrace.progress("SpatialExitFilter", "skipping for " + fence));
            }
            callback.onResult(timestamp);
            return;
        }
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(FilterTrace.progress("SpatialExitFilter", "starting for " + fence));
        }

        startPassiveLocation();
    }

    @Override
    public void cancel() {
        if (!aborted && callback != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("aborting exit filter for " + fence);
            }
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(FilterTrace.progress("SpatialExitFilter", "aborting for " + fence));
            }
            aborted = true;
            environment.locationEngine.removeClient(this);
        }
    }

    @Override
    public void onLocation(LocationFix locationFix) {
        if (aborted) {
            return;
        }
        // Unreliable fixes are dropped before the score is read.
        if (!locationFix.isReliable()) {
            if (logger.isDebugEnabled()) {
                logger.debug("discarding unreliable location (%s) for %s", locationFix, fence);
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("got location (%s) for %s", locationFix, fence);
        }
        // The score serves as the distance to the fence, as the log below shows.
        Double score = placementTracker.getScore(fence);
        if (score == null) {
            if (logger.isErrorEnabled()) {
                logger.error("distance info unavailable for " + fence);
            }
            return;
        }
        // Subtracting HPE means the distance must hold even allowing for the fix's error. Score
        // 250 with HPE 40 gives 210, which passes an exit distance of 200 but not 250.
        double delta = score - locationFix.getHPE();
        if (logger.isDebugEnabled()) {
            logger.debug("distance to fence %s is %.1fm", fence, delta);
        }
        // Equality passes, so 200 against an exit distance of 200 reports the exit.
        if (delta >= exitDistance) {
            if (logger.isDebugEnabled()) {
                logger.debug("passing exit event for " + fence);
            }
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(FilterTrace.passed("SpatialExitFilter", "passing for " + fence));
            }
            callback.onResult(locationFix.getTimestamp());
            environment.locationEngine.removeClient(this);
        }
    }

    @Override
    public void onError(WPSReturnCode wpsReturnCode) {
        // Errors are only logged; the client stays registered and waits for later fixes.
        if (aborted) {
            return;
        }
        if (logger.isErrorEnabled()) {
            logger.error("got location error (%s) for %s", wpsReturnCode, fence);
        }
    }

    @Override
    public void onFiltered() {
    }

    private void startPassiveLocation() {
        if (logger.isDebugEnabled()) {
            logger.debug("starting passive location for " + fence);
        }
        // This registration uses period -1, the value logged as passive location.
        environment.locationEngine.addClientWithPeriod(this, -1);
    }

}
