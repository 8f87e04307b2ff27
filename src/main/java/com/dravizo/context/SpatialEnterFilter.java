/*
 * Passes an enter event once the placement tracker flags the fence as reached. start registers
 * with the location engine at a high-quality period, in foreground or background as the config
 * sets. Each fix checks the tracker flag, and each miss or error checks how long high-quality
 * location has run. Once the configured duration has passed, the filter re-registers with period
 * -1 in background. A true flag reports the fix time and unregisters, while cancel unregisters
 * without reporting.
 */
package com.dravizo.context;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.FilterTrace;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

import org.jetbrains.annotations.NotNull;

class SpatialEnterFilter implements ContextRequest, LocationClient {
    private final FenceKey fence;
    private final FilterConfig config;
    private final FenceStore environment;
    private final ValueProvider placementTracker;
    private final Logger logger;
    private RequestCallback callback;
    private boolean aborted;
    private Timestamp fixTime;

    SpatialEnterFilter(FenceStore environment, ValueProvider placementTracker, FenceKey fence, FilterConfig config) {
        logger = Logger.getLogger(getClass());
        aborted = false;
        this.environment = environment;
        this.placementTracker = placementTracker;
        this.fence = fence;
        this.config = config;
    }

    @Override
    public void start(@NotNull RequestCallback callback, Timestamp timestamp) {
        // A non-null callback means start already ran, so a second call throws.
        if (this.callback != null) {
            throw new IllegalStateException("filter called second time");
        }
        if (aborted) {
            logger.debug("already aborted for " + fence);
            return;
        }
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(FilterTrace.progress("SpatialEnterFilter", "starting for " + fence));
        }
        this.callback = callback;
        // The high-quality period is divided by 1000 and floored at 1, since startLocation takes
        // seconds. For example, 5000 gives 5 and 500 gives 1.
        startLocation(Math.max(1, ConfigDefaults.getHQLocationPeriod(config.getParsedParams()) / 1000), isForeground());
    }

    @Override
    public void cancel() {
        // Only a filter that has started and is not yet aborted unregisters, so cancel before
        // start, or a second cancel, does nothing.
        if (!aborted && callback != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("aborting spatial filter for " + fence);
            }
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(FilterTrace.progress("SpatialEnterFilter", "aborting for " + fence));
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

        if (logger.isDebugEnabled()) {
            logger.debug("got location (%s) for %s", locationFix, fence);
        }

        // The score is read only for this log; the decision uses the flag below.
        if (logger.isDebugEnabled()) {
            Double score = placementTracker.getScore(fence);
            if (score != null) {
                logger.debug("distance to fence %s is %.1fm", fence, score.doubleValue());
            }
        }

        // A null flag means there is no placement data. It is logged and treated like a miss,
        // going on to the age check.
        Boolean result = placementTracker.getFlag(fence);
        if (result == null) {
            if (logger.isErrorEnabled()) {
                logger.error("placement info unavailable for " + fence);
            }
        } else {
            if (result) {
                if (logger.isDebugEnabled()) {
                    logger.debug("passing enter event for " + fence);
                }
                if (Diagnostics.isEnabled()) {
                    Diagnostics.report(FilterTrace.passed("SpatialEnterFilter", "passed for " + fence));
                }
                // Reports the fix's timestamp, then unregisters, skipping the age check.
                callback.onResult(locationFix.getTimestamp());
                environment.locationEngine.removeClient(this);
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("placement is not good enough for %s, continuing location", fence);
            }
        }
        // Each fix that doesn't pass counts toward the high-quality timeout.
        checkLocationAge();
    }

    @Override
    public void onError(WPSReturnCode wpsReturnCode) {
        if (aborted) {
            return;
        }
        if (logger.isErrorEnabled()) {
            logger.error("got location error (%s) for %s", wpsReturnCode, fence);
        }
        // Errors count toward the same timeout as fixes that don't pass.
        checkLocationAge();
    }

    @Override
    public void onFiltered() {
    }

    @Override
    public String toString() {
        return this.fence.toString();
    }

    private void startLocation(int period, boolean foreground) {
        if (logger.isDebugEnabled()) {
            logger.debug("starting %s location with period of %s for %s", foreground ? "foreground" : "background", DurationFormatter.formatSeconds(period), fence);
        }

        // fixTime is reset on every registration, including the switch to passive. After the
        // switch, each further full duration without a pass re-registers passive location again.
        this.fixTime = Timestamp.obtain();
        environment.locationEngine.registerClient(this, period, foreground);
    }

    private void checkLocationAge() {
        // Age is measured from the last registration, not from the last fix.
        long age = this.fixTime.elapsed();

        if (logger.isDebugEnabled()) {
            logger.debug("no good location for %s for %s", DurationFormatter.formatDuration(age), this.fence);
        }
        // For example, with a duration of 60000, a miss at age 65000 re-registers with period -1
        // in background.
        if (age >= ConfigDefaults.getHQLocationDuration(config.getParsedParams())) {
            if (logger.isDebugEnabled()) {
                logger.debug("switching to passive location for " + fence);
            }
            if (Diagnostics.isEnabled()) {
                Diagnostics.report(FilterTrace.progress("SpatialEnterFilter", "timed out for " + fence));
            }
            startLocation(-1, false);
        }
    }

    /**
     * Foreground location is used only in the "filter" and "limited" modes; any other value, null
     * included, gives background.
     */
    private boolean isForeground() {
        String fgMode = ConfigDefaults.getForegroundMode(environment.settings.getConfig(), config.getParsedParams());

        logger.debug("fgMode=" + fgMode);
        return "filter".equals(fgMode) || "limited".equals(fgMode);
    }
}
