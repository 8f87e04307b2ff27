/*
 * Decides whether the device is stationary, moving slowly or walking, using Wi-Fi scan history and
 * accelerometer magnitudes. update feeds new scans into an ApSampleHistory and new samples into an
 * age-limited acceleration list. It then recomputes three statistics: a count-weighted deviation
 * of the values collectAllSamples returns, an AP observation ratio, and the variance of
 * acceleration magnitudes. Each statistic is null while there are too few samples, and the ready
 * methods report that. The is-methods compare the stored values with WpsConfig thresholds, so
 * update must run before their answers mean anything.
 */
package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.accelerometer.AccelSample;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.MathUtil;

import java.util.List;
import java.util.Locale;

/**
 * Detects whether the client is stationary, moving slowly or walking.
 */
class StationaryDetector
{
    private static final boolean assertionsOff = !StationaryDetector.class.desiredAssertionStatus();
    
    private final Logger logger = Logger.getLogger(getClass());
    
    /**
     * Each stays null until its compute method finds enough samples, and each is replaced on every
     * update.
     */
    private Double powerDeviation;
    private Double apObservationRatio;
    private Double accelerationVariance;
    
    private final ApSampleHistory    apHistory;
    private final AgeLimitedList<AccelSample> accelerationHistory;
    
    /**
     * Weights each AP's standard deviation by its number of values, so frequently seen APs count
     * more, and leaves out APs with a single value. Example: an AP with 2 values and deviation 1.0
     * plus one with 4 values and deviation 2.5 give (2.0 + 10.0) / 6 = 2.0. The minimum is checked
     * against contributing values only.
     */
    private Double computePowerDeviation(Timestamp earliest)
    {
        double totalDeviation = 0;
        int totalSamples = 0;
        
        for (List<Integer> powers : apHistory.collectAllSamples(WpsConfig.getPowerStdDevPeriod(),
                                                                earliest)) {
            final int numPowers = powers.size();
            
            if (numPowers > 1) {
                final double deviation = Math.sqrt(MathUtil.variance(powers));
                
                totalDeviation += deviation * numPowers;
                totalSamples += numPowers;
            }
        }
        
        if (totalSamples < WpsConfig.getMinPowerSamples()) {
            logger.debug("not enough power samples (%d) to detect stationary", totalSamples);
            return null;
        }
        
        final double weightedDeviation = totalDeviation / totalSamples;
        
        if (Tunables.logInternal) {
            logger.debug("weighted power deviation is %f (%d samples)", weightedDeviation, totalSamples);
        }
        
        return weightedDeviation;
    }
    
    /**
     * Divides the stored record count by the number of distinct APs, then by the number of scan
     * batches in the window. Example: 12 records over 4 APs in 3 batches give 3 per AP and a ratio
     * of 1.0. Records equal to an AP's first stored one are not counted.
     */
    private Double computeApRatio(Timestamp earliest)
    {
        final int numSamples = apHistory.getSampleCount();
 
        final int globalLen = apHistory.getGlobalSize();
        
        if (numSamples < WpsConfig.getMinApSamples()) {
            logger.debug("not enough AP samples (%d) in history", numSamples);
            return null;
        }

        final double samplesPerAp = (double)numSamples / apHistory.getApCount(); // count of distinct APs

        final double observationRatio = (double)samplesPerAp / globalLen;
        
        if (Tunables.logInternal) {
            logger.debug("AP observation ratio is %f (%d scans, %d samples, %f per ap)",
                    observationRatio, globalLen, numSamples, samplesPerAp);
        }
        
        return observationRatio;
    }
    
    /**
     * Uses a single pass that keeps a running mean and a sum of squared differences (Welford's
     * method), then divides by count minus one. Example: magnitudes 1, 2, 3 give mean 2, M2 2.0
     * and variance 1.0, and a single sample gives 0.0.
     */
    private Double computeAccelerationVariance()
    {
        final int minSamples = WpsConfig.getMinAccelSamples();
        final int nSamp = accelerationHistory.size();
        if (nSamp < minSamples) {
            logger.debug("not enough acceleration samples (%d) in history", nSamp);
            return null;
        }
        long count = 0;
        double mean = 0;
        double M2 = 0;
        for (AccelSample samp : accelerationHistory) {
            final double x = samp.getMagnitude();
            count++;
            final double d = x - mean;
            mean = mean + d / count;
            M2 = M2 + d * (x - mean);
        }
        final double acVariance = count > 1 ? M2 / (count - 1) : 0.0;
        logger.debug("total acceleration variance is %f (over %d samples in history)", acVariance, nSamp);
        return acVariance;
    }
    
    /**
     * constructor
     */
    StationaryDetector()
    {
        // Both window lengths are read from WpsConfig once, at construction.
        apHistory = new ApSampleHistory(WpsConfig.getScanObservationPeriod());
        accelerationHistory = new AgeLimitedList<AccelSample>(WpsConfig.getAccelHistoryThreshold());
    }
    
    /**
     * Updates the detector with new scans, accelerometer samples, and current time
     * @param newScans the new scans
     * @param newAccSamples list of accelerometer samples collected since the last update, may be null
     * @param now the current time
     * @param filteredScans a list to which new access points should be added, may be null
     */
    void update(List<AccessPointRecord> newScans, List<AccelSample> newAccSamples,
                Timestamp now, List<AccessPointRecord> filteredScans)
    {
        // Scans are added first so the statistics below include this call's records. filteredScans
        // receives only the records that addScan actually stored.
        apHistory.addScans(newScans, now, filteredScans);
        
        if (logger.isTraceEnabled()) {
            logger.trace(apHistory.toString());
        }

        if ( newAccSamples != null) {
            accelerationHistory.addAll(newAccSamples);
            
        }
        // Old samples are pruned even when no new ones arrive, so the variance only covers samples
        // within the history threshold of now.
        accelerationHistory.removeOlderThan(now);
        
        powerDeviation = computePowerDeviation(now);
        apObservationRatio = computeApRatio(now);
        accelerationVariance = computeAccelerationVariance();
        
        // Readiness is checked before each is-method because those methods throw AssertionError
        // when assertions are on and their input is missing.
        if (logger.isDebugEnabled()) {
            final String stationary =
                    isBaseReady() ? Boolean.toString(isStationary()) : "n/a";
            final String slow =
                isApReady() ? Boolean.toString(isLowSpeed()) : "n/a";
            final String walking = isAccelReady() ? Boolean.toString(isWalking()) : "n/a";

            logger.debug(String.format(Locale.US, "stationary detection: stationary=%s, lowSpeed=%s, walking=%s",
                         stationary, slow, walking));
        }
    }
    
    /**
     * @return true if the base stability results are known, false otherwise
     */
    boolean isBaseReady()
    {
        return (powerDeviation != null && apObservationRatio != null);
    }

    /**
     * @return true if the AP stability results are known, false otherwise
     */
    boolean isApReady()
    {
        // Needs the same inputs as isBaseReady, since isLowSpeed reads only apObservationRatio and
        // isBaseReady already requires it.
        return isBaseReady();
    }

    /**
     * @return true if the acceleration results are known, false otherwise
     */
    boolean isAccelReady()
    {
        return accelerationVariance != null;
    }

    /**
     * @return true if observations indicate that the client is stationary
     */
    boolean isStationary()
    {
        // Callers check isBaseReady first. With assertions off, a null field would throw
        // NullPointerException when unboxed. A walking reading overrides everything; otherwise
        // either a low deviation or a high observation ratio is enough to count as stationary.
        if (assertionsOff || isBaseReady()) {
            if (isAccelReady() && isWalking()) {
                return false;
            }
            return powerDeviation < WpsConfig.getPowerStdDevStationaryThreshold() ||
                   apObservationRatio > WpsConfig.getApObsStationaryThreshold();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * @return true if observations indicate that the client is moving slowly
     */
    boolean isLowSpeed()
    {
        if (assertionsOff || isApReady()) {
            // Only a high observation ratio marks low speed. The deviation is not consulted here.
            return apObservationRatio > WpsConfig.getApObsLowSpeedThreshold();
        } else {
            throw new AssertionError();
        }
    }

    /**
     * @return true if observations indicate that the client is walking
     */
    boolean isWalking()
    {
        // Requires isAccelReady, for the same unboxing reason as isStationary. The variance must
        // strictly exceed the threshold.
        if (assertionsOff || isAccelReady()) {
            return accelerationVariance > WpsConfig.getAccelVarianceWalkingThreshold();
        } else {
            throw new AssertionError();
        }
    }

}
