package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.TileUtils;

/**
 * A location filter that keeps locations stable while the device is stationary.
 */
class StationaryLocationFilter
{
    /**
     * True when assertions are disabled for this class, which skips the precondition checks in
     * filterStationary.
     */
    private static final boolean assertionsOff = !StationaryLocationFilter.class.desiredAssertionStatus();

    private static final Logger logger = Logger.getLogger(StationaryLocationFilter.class);

    /** the startup time */
    private Timestamp startupTime;

    /** the last stationary location */
    private LocationFix lastStationaryLocation;

    /**
     * The last time a location was received
     */
    private Timestamp lastLocationTime;

    /**
     * Filters a location using the stationary indicator.
     *
     * @param stationary whether the device is stationary, null if unknown
     * @param supSam the new location, not null
     * @param now the current time
     *
     * @return the location to report
     */
    private LocationFix filterStationary(Boolean stationary, LocationFix supSam, Timestamp now)
    {
        // Preconditions are a non-null fix that has an HPE. Both are checked only with assertions
        // enabled.
        if (!assertionsOff && supSam == null) {
            throw new AssertionError();
        }
        if (!assertionsOff && !supSam.hasHPE()) {
            throw new AssertionError();
        }

        // A null stationary value means unknown.
        if (stationary != null) {
            // leave startup mode as soon as the stationary
            // indicator becomes known
            if (isInStartupMode()) {
                logger.debug("got known stationary value");
                leaveStartupMode();
            }
        } else {
            logger.debug("stationary value is unknown");

            // Outside startup mode, an unknown state passes the fix through and clears the cache.
            if (!checkStartupMode(now)) {
                logger.debug("not in startup mode");

                // kill previous sample, not marked as stationary
                lastStationaryLocation = null;
                return supSam; // pass through
            } else {
                // In startup mode, unknown counts as stationary, but a cache at least as old as
                // the startup timeout is dropped first.
                logger.debug("considering unknown as stationary in startup mode");

                // assume stationary
                stationary = Boolean.TRUE;

                // throw away last sample if it is too old
                if (lastStationaryLocation != null &&
                    lastStationaryLocation.getTimestamp().millisUntil(now) >=
                    WpsConfig.getStationarySmoothingStartupModeTimeout()) {
                    logger.debug("discarding last location since it is too old");
                    lastStationaryLocation = null;
                }
            }
        }

        if (!stationary.booleanValue()) {
            logger.debug("not stationary");

            // kill previous sample, not marked as stationary
            lastStationaryLocation = null;
            return supSam;
        } else if (lastStationaryLocation == null) {
            // else this is the first sample in this stationary period
            logger.debug("got first stationary location");

            // The first stationary fix is cached and reported unchanged.
            lastStationaryLocation = supSam.clone();
            return supSam;
        } else if (supSam.isGpsBased() && lastStationaryLocation.isGpsBased()) {
            // When both fixes are GPS based, the new one always wins.
            logger.debug("both new and cached are GPS locations");
            lastStationaryLocation = supSam.clone();
            return supSam;
        }

        final long carryOverThreshold = WpsConfig.getStationarySmoothingMaxCarryOverTime();
        final int nSupSample_HPE = lastStationaryLocation.getHPE();
        final int nOwnLoc_HPE = supSam.getHPE();
        double dist = TileUtils.greatCircleDistance(lastStationaryLocation, supSam);

        // The HPE circles overlap. Example: HPEs of 30 and 50 overlap up to a distance of 80.
        if (dist <= (nSupSample_HPE + nOwnLoc_HPE)) {
            logger.debug("new location overlaps the cached one");
            final int nMaxCountCell = Math.max(supSam.getNCell(), lastStationaryLocation.getNCell());
            LocationFix retVal;

            // The cache is replaced when the new fix is more precise. It is also replaced when the
            // new circle does not contain the cached one and the cache has reached the carry-over
            // age. Example: distance 10, cached HPE 30, new HPE 50 gives 40, which is not above
            // 50, so the cache is kept.
            if (nOwnLoc_HPE < nSupSample_HPE) {
                retVal = supSam.clone();
                lastStationaryLocation = retVal;
                logger.info("reporting new location because smaller HPE");
            } else if (dist + nSupSample_HPE > nOwnLoc_HPE &&
                       lastStationaryLocation.getTimestamp().millisUntil(now) >= carryOverThreshold) {
                retVal = supSam.clone();
                lastStationaryLocation = retVal;
                logger.info("reporting new location because previous location is too old");
            } else {
                // The speed goes onto the cache before cloning, so the cache carries the latest
                // speed.
                if (supSam.isSpeedSet()) {
                    lastStationaryLocation.setSpeed(supSam.getSpeed());
                }

                retVal = lastStationaryLocation.clone();
                retVal.setTimestamp(supSam.getTimestamp());
                retVal.setTime(supSam.getTime());
                logger.info("reporting cached location as new");
            }

            // keep the larger cell count on both locations
            lastStationaryLocation.setNCell(nMaxCountCell);
            // In the first two branches retVal is the cache itself, so both calls set the same
            // object.
            retVal.setNCell(nMaxCountCell);
            return retVal;
        } else {
            logger.debug("new location doesn't overlap the cached one");
            final boolean logActions = logger.isInfoEnabled();
            final long previousAge = lastStationaryLocation.getTimestamp().millisUntil(now);

            // Without overlap, a cache that has reached the carry-over age is always replaced.
            if (previousAge >= carryOverThreshold) {
                if (logActions) {
                    logger.info("reporting new location (" + previousAge + " ms old)");
                }
                // From here on the returned object is the cache itself, not a clone, so later
                // changes to it also change the cache.
                lastStationaryLocation = supSam.clone();
                return lastStationaryLocation;
            }

            // choose by satellites, then cells, then APs
            if (supSam.getSatCount() >= 1) {
                if (logActions) {
                    logger.info("reporting new location (with " + supSam.getSatCount() + " sats)");
                }

                lastStationaryLocation = supSam.clone();
                return lastStationaryLocation;
            } else if (lastStationaryLocation.getSatCount() >= 1) {
                if (logActions) {
                    logger.info("reporting previous location (with " +
                            lastStationaryLocation.getSatCount() + " sats)");
                }
                return lastStationaryLocation;
            } else //both have 0 sats
            if (supSam.getNCell() >= 1) {
                if (logActions) {
                    logger.info("reporting new location ( with " + supSam.getNCell() + " cells)");
                }

                lastStationaryLocation = supSam.clone();
                return lastStationaryLocation;
            } else if (lastStationaryLocation.getNCell() >= 1) {
                if (logActions) {
                    logger.info("reporting previous location (with " +
                            lastStationaryLocation.getNCell() + " cells)");
                }

                return lastStationaryLocation;
            } else //both have 0 cells
            if (supSam.getNAP() >= 3) {
                // Three or more APs is preferred, checking the new fix first.
                if (logActions) {
                    logger.info("reporting new location (with " + supSam.getNAP() + " aps)");
                }

                lastStationaryLocation = supSam.clone();
                return lastStationaryLocation;
            } else if (lastStationaryLocation.getNAP() >= 3) {
                if (logActions) {
                    logger.info("reporting previous location (with " +
                            lastStationaryLocation.getNAP() + " aps)");
                }

                return lastStationaryLocation;
            } else //both have < 3aps
            if (supSam.getNAP() > lastStationaryLocation.getNAP()) {
                // With fewer than three APs on both, the one with more APs wins, and a tie keeps
                // the previous fix.
                if (logActions) {
                    logger.info("reporting new location (with " + supSam.getNAP() + " aps)");
                }
                lastStationaryLocation = supSam.clone();
                return lastStationaryLocation;

            } else {
                // the previous location has at least as many APs as the new one
                if (logActions) {
                    logger.info("reporting previous location (with " +
                            lastStationaryLocation.getNAP() + " aps)");
                }

                return lastStationaryLocation;
            }
        }
    }

    /**
     * Enters startup mode.
     *
     * @param now the current time
     */
    private void enterStartupMode(Timestamp now)
    {
        logger.debug("entering startup mode");
        // A non-null startupTime is what marks startup mode.
        startupTime = now;
    }

    /**
     * @return true if the filtering object in still in startup mode
     */
    private boolean isInStartupMode()
    {
        return startupTime != null;
    }

    /**
     * Updates startup mode. If in startup mode and the configured timeout has
     * expired, exits startup mode. If not in startup mode but more than the
     * configured timeout has passed since the last location, enters
     * startup mode.
     *
     * @param now the current time
     *
     * @return true if still in startup mode, false otherwise
     */
    private boolean checkStartupMode(Timestamp now)
    {
        // A timeout of zero or less never enters startup mode.
        final long timeout = WpsConfig.getStationarySmoothingStartupModeTimeout();

        if (isInStartupMode() && startupTime.millisUntil(now) >= timeout) {
            logger.debug("startup mode expired");
            leaveStartupMode();
        }

        if (!isInStartupMode() && timeout > 0) {
            // lastLocationTime still holds the previous fix's time here, since filter updates it
            // only after this call. With no previous fix, startup mode begins.
            if (lastLocationTime == null ||
                lastLocationTime.millisUntil(now) >= timeout) {
                logger.debug("last location was too long ago (or never)");
                enterStartupMode(now);
            }
        }

        return isInStartupMode();
    }

    /**
     * Exits startup mode.
     */
    private void leaveStartupMode()
    {
        logger.debug("leaving startup mode");
        startupTime = null;
    }

    /**
     * Filters the given location and records its time as the last location time.
     *
     * @param stationary whether the device is stationary, null if unknown
     * @param loc the location, may be null
     *
     * @return the selected location, or null if no location was given
     */
    LocationFix filter(Boolean stationary, LocationFix loc)
    {
        // A null fix clears the cache but keeps lastLocationTime, so the startup gap is measured
        // from the last real fix.
        if (loc == null) {
            logger.debug("got no location");
            lastStationaryLocation = null; // to make sure we don't do anything with previous state
            return null; // pass through
        }

        // Time comes from the fix's timestamp, not from the clock.
        final Timestamp now = loc.getTimestamp();
        final LocationFix filtered = filterStationary(stationary, loc, now);
        lastLocationTime = now;

        return filtered;
    }

    /**
     * Returns to the initial state, so the next unknown reading can enter startup mode again when
     * the timeout is positive.
     */
    public void reset()
    {
        lastStationaryLocation = null;
        startupTime = null;
        lastLocationTime = null;
    }
}
