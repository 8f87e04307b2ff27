package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.TileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Time-weighted smoothing of position and bearing, plus speed limits taken from the stationary
 * detector. Each method writes into filteredLoc and leaves a field unchanged when it has nothing
 * to apply.
 */
final class LocationSmoother
{
    private static final boolean assertionsOff = !LocationSmoother.class.desiredAssertionStatus();

    /**
     * A smoothing filter used while moving.
     */
    private final SmoothingFilter movementFilter = new SmoothingFilter() {
        // Weight rises toward the middle of the filter length. Example with a 60 s length: age 0
        // gives 2, age 10 gives 12, age 30 gives 32, age 50 gives 12.
        public double apply(double val, double limit) {
            return angularDistance(val, limit) + 2.0;
        }
    };

    /**
     * A filter that always returns {@code 1.0}, used while stationary.
     */
    private final SmoothingFilter stationaryFilter = new SmoothingFilter() {
        public double apply(double val,double limit) {
            // Equal weights, so the result is the plain mean.
            return 1.0;
        }
    };

    /**
     * A smoothing filter used for bearing smoothing.
     */
    private final SmoothingFilter walkingFilter = new SmoothingFilter() {
        public double apply(double val,double limit) {
            // Same shape as the movement filter with an offset of 1, so a sample of age 0 weighs
            // 1.
            return angularDistance(val, limit) + 1.0;
        }
    };

    /** the stationary detector */
    private final StationaryDetector detector;

    /** the previous primary locations */
    private final LocationCache locationHistory;

    /**
     * Creates a new location smoother.
     *
     * @param detector the stationary detector
     * @param locationHistory the location cache
     */
    LocationSmoother(StationaryDetector detector, LocationCache locationHistory)
    {
        this.detector = detector;
        this.locationHistory = locationHistory;
    }
    

    private final Logger logger = Logger.getLogger(LocationSmoother.class);

    /**
     * Returns the distance of {@code value} from the nearer end of {@code [0, limit]}.
     */
    private static double angularDistance(double value, double limit)
    {
        // Example with limit 60: a value of 10 gives 10, 50 gives 10, and 30 gives 30.
        return !(value < limit / 2.0) ? limit - value : value;
    }
    
    private static final void addSpeedSample(LocationFix location, double timeScale, Timestamp when,
                                             SmoothingFilter filter, List<Double> speedWeights)
    {
        // Age in seconds from the fix to when. The fix being smoothed is passed its own time, so
        // its age is 0.
        final double dt = location.getTimestamp().millisUntil(when) / 1000.0; // age in seconds
        final double speedWeight = filter.apply(dt, timeScale);
        if (!assertionsOff && !(speedWeight >= 0)) {
            throw new AssertionError();
        }
        speedWeights.add(speedWeight);
    }
    
    private static final void addBearingSample(LocationFix location, double timeScale, Timestamp when,
                                               SmoothingFilter filter,
                                               List<Double> bearings, List<Double> bearingWeights)
    {
        // Fixes without a bearing add neither a bearing nor a weight, which keeps the two lists
        // the same length.
        if (location.isBearingSet()) {
            bearings.add(location.getBearing());
            addSpeedSample(location, timeScale, when, filter, bearingWeights);
        }
    }
    
    private static final void addPositionSample(LocationFix location, double timeScale, Timestamp when,
                                                SmoothingFilter filter,
                                                List<Double> lats, List<Double> lons, List<Double> speedWeights)                                             
    {
        addSpeedSample(location, timeScale, when, filter, speedWeights);
        lats.add(location.getLatitude());
        lons.add(location.getLongitude());
    }

    /**
     * Smoothes the position of {@code prev} using the cached primary locations
     * and stores it in {@code filteredLoc}.
     *
     * @param prev the location to smooth
     * @param filteredLoc the filtered location
     */
    void smoothLocation(LocationFix prev, LocationFix filteredLoc)
    {
        // get secondary location from secondary cache
        final LocationFix alt = locationHistory.takeSecondary();
        if (alt == null) {
            return;
        }

        // A secondary fix without speed uses the configured default velocity to choose the mode.
        final double velocity = alt.isSpeedSet() ? alt.getSpeed() : WpsConfig.getDefaultSmoothingVelocity();
        final boolean stationary = velocity <= WpsConfig.getMaxStationarySmoothingVelocity();
        // Filter lengths are in milliseconds and are handed to the filter in seconds.
        final long dt = stationary
                ? WpsConfig.getGkStationaryFilterLength()
                : WpsConfig.getGkFilterLength();
        if (logger.isDebugEnabled()) {
            logger.debug("smoothing mode: %s, filter length: %d, speed: %.2fm/s",
                    (stationary ? "stationary":"movement"), dt, velocity);
        }        
        
        ArrayList<Double> lats = new ArrayList<Double>();
        ArrayList<Double> lons = new ArrayList<Double>();
        List<Double> speedWeights = new ArrayList<Double>();
        
        SmoothingFilter filter = stationary ? stationaryFilter : movementFilter;

        Timestamp now = prev.getTimestamp();

        // The fix being smoothed is always the first sample. Cached primary fixes within dt follow
        // it.
        addPositionSample(prev, dt / 1000.0, prev.getTimestamp(), filter,
                lats, lons, speedWeights);

        for (Object loc : locationHistory.listPrimary(now, dt)) {
             addPositionSample((LocationFix) loc, dt / 1000.0, prev.getTimestamp(), filter,
                 lats, lons, speedWeights);
        }

        if (speedWeights.size() < 2) {
            // we need at least 2 samples for any smoothing to take place
            return;
        }
        
        Double smoothedLatitude = MathUtil.weightedMean(lats, speedWeights);
        Double smoothedLongitude = MathUtil.weightedMean(lons, speedWeights);

        // weightedMean may return null, and the position is then left unchanged.
        if (smoothedLatitude != null && smoothedLongitude != null) {
            filteredLoc.setLatitude(smoothedLatitude);
            filteredLoc.setLongitude(smoothedLongitude);
        }
    }

    /**
     * Smoothes the bearing of {@code prev} using the cached primary locations
     * and stores it in {@code filteredLoc}.
     *
     * @param prev the location to smooth
     * @param filteredLoc the filtered location
     */
    void smoothBearing(LocationFix prev, LocationFix filteredLoc) {
        final long dt = WpsConfig.getGbFilterLength();

        ArrayList<Double> bearings = new ArrayList<Double>();
        List<Double> bearingWeights = new ArrayList<Double>();
        
        Timestamp earliest = prev.getTimestamp();
        final double timeScale = dt / 1000.0;
        
        addBearingSample(prev, timeScale, earliest, walkingFilter,
                bearings, bearingWeights);
        
        for (Object loc : locationHistory.listPrimary(earliest, dt)) {
            addBearingSample((LocationFix) loc, timeScale, earliest, walkingFilter,
                    bearings, bearingWeights);
        }

        if (bearingWeights.size() < 2) {
            // we need at least 2 samples for any smoothing to take place
            return;
        }

        // Bearings are wrapped before averaging, and the mean is wrapped back with wrapLongitude
        // before it is stored.
        TileUtils.wrapAll(bearings, true);
        Double bearing = MathUtil.weightedMean(bearings, bearingWeights);
        if (bearing != null) {
            filteredLoc.setBearing(TileUtils.wrapLongitude(bearing, false));
        }
    }

    /**
     * Smoothes the speed of {@code prev} using the secondary location and the
     * stationary detection, and stores it in {@code filteredLoc}.
     *
     * @param prev the location to smooth
     * @param filteredLoc the filtered location
     */
    void smoothSpeed(LocationFix prev, LocationFix filteredLoc)
    {
        // forgetting factor 
        // between 0 and 1. 0 = ignore new samples, 1 = ignore history
        if (prev.isSpeedSet()) {
            LocationFix alt = locationHistory.takeSecondary(); // get secondary location
            if (alt != null && alt.isSpeedSet()) {
                final double forget = WpsConfig.getVelocityForgettingFactor();
                double sample = prev.getSpeed();
                double history = alt.getSpeed();
                // Example with forget 0.3: a sample of 10 and a history of 4 give 3 + 2.8 = 5.8
                // m/s.
                double smoothed = sample * forget + history * (1 - forget);

                if (logger.isDebugEnabled()) {
                    logger.debug("speed smoothing: updated from %.2f to %.2f (last was %.2f)",
                            sample, smoothed, history);
                }

                filteredLoc.setSpeed(smoothed);
            }
        }

        // enforce speed constraints based on stationary detection
        if (detector.isAccelReady() && detector.isWalking()) {
            // The walking clamp uses the raw speed of prev and replaces any smoothed value set
            // above.
            if (prev.isSpeedSet()) {
                final double sample = prev.getSpeed();
                final double walking = MathUtil.clamp(sample,
                        WpsConfig.getMinWalkingVelocity(),
                        WpsConfig.getMaxWalkingVelocity());

                if (logger.isDebugEnabled()) {
                    logger.debug("speed smoothing: updated from %.2f to %.2f (walking)", sample, walking);
                }

                filteredLoc.setSpeed(walking);
            } else {
                logger.debug("speed smoothing: no update to unknown speed (walking)");
            }
        } else if (detector.isBaseReady() && detector.isStationary()) {
            // Stationary is considered only when not walking, and low speed only when neither
            // applies. Stationary forces zero even when prev has no speed.
            logger.debug("speed smoothing: enforcing zero speed (stationary)");
            filteredLoc.setSpeed(0);
        } else if (detector.isApReady() && detector.isLowSpeed()) {
            if (prev.isSpeedSet()) {
                final double sample = prev.getSpeed();
                // Example with a low velocity of 1.5: a speed of 4.0 becomes 1.5, and 0.8 stays
                // 0.8.
                final double slow = Math.min(sample, WpsConfig.getLowVelocity());

                if (logger.isDebugEnabled()) {
                    logger.debug("speed smoothing: updated from %.2f to %.2f (moving slowly)", sample, slow);
                }

                filteredLoc.setSpeed(slow);
            } else {
                logger.debug("speed smoothing: no update to unknown speed (moving slowly)");
            }
        } else {
            logger.debug("speed smoothing: no update to speed from stationary detection");
        }
    }
}
