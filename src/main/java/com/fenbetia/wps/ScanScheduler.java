/*
 * Decides, from a stream of updateState calls, whether GPS is needed and which Wi-Fi scan period
 * to use. Each call records the scan reported by submitResult into a time-limited scan history,
 * adds GPS speed samples and fix-state times, steps the period state machine in adjustWifiPeriod,
 * and then applies the rules for whichever radios are on. wifiPeriod encodes the Wi-Fi state: 0
 * off, -1 user period, 1000 fast, 5000 medium and 10000 long, with any other value asserted
 * against; gpsOn holds the GPS state, and at least one of the two is asserted on. A long enough
 * gap between calls counts as a power reset, which starts one-time start-up checks; getNextTime
 * and process report the outcome.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

/* the scan schedule */
class ScanScheduler implements LocationProcessor {
    /* log */
    private final Logger log = Logger.getLogger(ScanScheduler.class);

    /* history of gps speed samples */
    private final AgeLimitedList<SpeedSample> gpsHistory = new AgeLimitedList<SpeedSample>(WpsConfig.getTrackingGpsHistoryThreshold());

    /* history of wps results */
    private final LocationBuffer wifiHistory = new LocationBuffer(WpsConfig.getTrackingWpsHistoryThreshold(), WpsConfig.getTrackingWpsHistoryMinEntries());

    /* the time at which the current wifi period was started, defined by setPeriod() */
    private Timestamp periodStartTime;

    /* the time of the last power reset, cleared once the one-time start-up checks are done */
    private Timestamp powerResetTime;

    /* whether gps is on */
    private boolean gpsOn;

    /* the wps network scan period in milliseconds.
     * -1 means the user-requested period is used.
      *  0 means the scan is not being done */
    private long wifiPeriod;

    /* number of wifi scans recorded since setPeriod() */
    private int fixesSincePeriodChange;

    /* scanner state, set by submitResult() */
    private boolean wifiScanCompleted;
    /**
     * Count taken from the LocationSet given to submitResult and recorded as the scanned-AP figure
     * of the next history sample.
     */
    private int wifiScanResultCount;

    /* wifi state, set by setActive() */
    private boolean wifiConnected;

    /* time of last updateState() */
    private Timestamp lastUpdateTime;

    /* whether the previous wps scan has access points */
    private boolean hasAccessPoints;

    /* the time since which wifi has been scanning at a fast rate while the speed was good */
    private Timestamp wifiSince;

    /* gps fix state. fixStateChangeTime is the start time of the current fix-state, lastFixTime the time of the last fix */
    private boolean gpsGood;
    /**
     * gpsGood and gpsHasFix only change together with fixStateChangeTime, so the time always marks
     * when the current pair of values began.
     */
    private boolean gpsHasFix;
    private Timestamp fixStateChangeTime;
    private Timestamp lastFixTime;

    /* the time since which the gps fix quality has been insufficient, null while it is good */
    private Timestamp badGpsSince;

    /* most recently provided fix, reused while it is recent */
    private LocationFix lastWifiFix;

    /* whether the previous computed wps fix is stationary */
    private boolean stationary;

    /**
     * Starts in fast scanning with GPS off and lastUpdateTime null, so the first updateState call
     * always goes through onPowerReset.
     */
    ScanScheduler() {
        gpsGood = gpsHasFix = gpsOn = false;
        wifiConnected = false;
        lastUpdateTime = null;
        wifiPeriod = 1000;
        reset();
        scheduleAt(1000);
        setClock(null);
    }

    /**
     * returns the most recent fix if it is younger than the carry-over threshold
     */
    private LocationFix getRecentWifiFix(LocationFix wifiFix, Timestamp nowTime) {
        // Caches any new fix so it can be carried over to later calls that arrive without one.
        if (wifiFix != null) {
            lastWifiFix = wifiFix;
        }

        // A fix is reused only while its age is under the carry-over threshold; after that,
        // callers see null just as if no fix had ever arrived.
        if ((lastWifiFix != null) &&
            (lastWifiFix.getTimestamp().millisUntil(nowTime) < WpsConfig.getTrackingGpsCarryOverThreshold())) {
            return lastWifiFix;
        }
        else {
            return null;
        }
    }

    private void addWifiHistory(final LocationFix wifiFix, final int scanCount, final boolean hasWifiGoodGps, final Timestamp nowTime) {
        // Counts toward the four-scan exit from the fast period in adjustWifiPeriod; setPeriod
        // resets it.
        ++fixesSincePeriodChange;

        int numAPs;

        if (wifiFix == null) {
            numAPs = 0;
        }
        else {
            numAPs = wifiFix.getNAP();
        }

        // A sample with no access points gets the configured maximum HPE, so empty scans push the
        // HPE average up and keep isWifiStationary false.
        hasAccessPoints = (numAPs > 0) ? true : false;

        final int hpe;
        if (hasAccessPoints) {
            hpe = wifiFix.getHPE();
        }
        else {
            hpe = WpsConfig.getMaxHpe().intValue();
        }

        // A sample is marked stationary only when it has access points and the caller's flag is
        // set; allFixesStationary and hasFewStationaryFixes count these marks.
        stationary = (hasAccessPoints && hasWifiGoodGps) ? true:false;

        final ScanSample scanSample = new ScanSample(scanCount, numAPs, hpe, stationary, nowTime);
        if (log.isDebugEnabled()) {
            log.debug("adding to wps history: " + scanSample);
        }
        // The sample is added at the front, then samples older than the history threshold are
        // dropped.
        wifiHistory.addFirst(scanSample);
        wifiHistory.pruneStale(nowTime);
    }

    private void updateGpsHistory(final LocationFix gpsFix, final boolean hasWifiGoodSpeed, final Timestamp nowTime) {
        // Quality needs more satellites than the configured threshold, while merely having a fix
        // needs a non-null fix; a fix with zero satellites counts as a fix but adds no speed
        // sample.
        final boolean isFix = gpsFix != null ? true:false;

        final int numSatellites = isFix ? gpsFix.getSatCount() : 0;
        final boolean isFixCountGood = (numSatellites > 0) ? true : false;
        final boolean isFixQualityGood =  (numSatellites > WpsConfig.getGpsSatThreshold()) ? true : false;

        /* add fix to history, if the time is different than the last added fix */
        final SpeedSample lastGpsHistory = (SpeedSample)gpsHistory.first();

        // Comparing timestamps with the newest sample keeps a carried-over fix, which
        // getRecentWifiFix returns unchanged across calls, from being added twice.
        if (isFixCountGood && (lastGpsHistory == null || !lastGpsHistory.getTimestamp().equals(gpsFix.getTimestamp()))) {
            final double speed;

            if (gpsFix.isSpeedSet()) {
                speed = gpsFix.getSpeed();
            }
            else {
                log.debug("gps fix has no speed, so using maximum speed");
                // With no reported speed the maximum velocity is recorded, which pushes the
                // average in isGpsSlow high.
                speed = WpsConfig.getMaxVelocity();
            }

            final SpeedSample speedSample = new SpeedSample(speed, gpsFix.getTimestamp());
            if (log.isDebugEnabled()) {
                log.debug("adding to gps history: " + speedSample);
            }
            gpsHistory.addItem(speedSample);
        }

        gpsHistory.removeOlderThan(nowTime);

        /* update the fix state */
        if (fixStateChangeTime == null || gpsHasFix != isFix || gpsGood != isFixQualityGood) {
            // Runs on the first call after a reset (fixStateChangeTime null) or whenever fix
            // presence or quality flips, so the state times mark only transitions.
            if (log.isDebugEnabled()) {
                log.debug("gps state changed from isFix=" + gpsHasFix + " isGood=" + gpsGood + " to isFix=" + isFix + " isGood=" + isFixQualityGood);
            }
            gpsHasFix = isFix;
            gpsGood = isFixQualityGood;

            Timestamp fixTime = null;

            if (isFix) {
                log.debug("saving time of current fix");
                fixTime = gpsFix.getTimestamp();
                fixStateChangeTime = fixTime;
            }
            else {
                if (lastFixTime == null) {
                    log.debug("saving current time for no-fix since there is no previous fix");
                    fixStateChangeTime = nowTime;
                }
                else {
                    log.debug("using time just past the last fix for no fix");

                    // Without a current fix, the no-fix period is dated from the elapsed time
                    // since the last fix minus one millisecond, floored at zero, relative to now.
                    fixTime = Timestamp.offsetFrom(Math.max(lastFixTime.millisUntil(nowTime) - 1, 0), nowTime);
                    fixStateChangeTime = fixTime;
                }
            }

            if (isFixQualityGood) {
                badGpsSince = null;
            }
            else {
                // Only the first bad reading sets the start, so isGpsBadFor measures how long
                // quality has stayed bad without interruption.
                if (badGpsSince == null) {
                    badGpsSince = nowTime;
                }
            }
        }

        /* update the wps timeline */
        if (hasWifiGoodSpeed && isWifiActive()) {
            // wifiSince stays set while good speed continues and Wi-Fi scans at a period other
            // than long; any break restarts the clock used by isWifiOnFor.
            if (wifiSince == null) {
                wifiSince = nowTime;
            }
        } else {
            wifiSince = null;
        }

        /* update last fix time */
        lastFixTime = (gpsFix != null) ? gpsFix.getTimestamp():null;
    }

    /**
     * True only when the history window qualifies and its summed access-point count is zero; too
     * few or too recent samples give false.
     */
    private boolean noAccessPointsFor(final long duration, final int minScanCount, final Timestamp nowTime) {
        final Pair n = getWifiHistory(duration, minScanCount, nowTime);
        return (n == null || ((ScanSample)n.first).getAccessPointCount() != 0) ? false:true;
    }

    /**
     * whether the span from start to end is at least the duration, with a tolerance of 100 milliseconds
     */
    private static boolean isWithinWindow(final long duration, final Timestamp startTime, final Timestamp endTime) {
        // The 100 ms tolerance allows for timer jitter; for example a 5000 ms window is met by a
        // span of 4900 ms but not 4899 ms.
        return ((startTime.millisUntil(endTime) >= duration - 100) ? true:false);
    }

    private boolean isGpsGoodFor(final long duration, final LocationFix fix) {
        // gpsGood can be true only if the same call had a non-null fix with satellites, so fix is
        // never dereferenced when null thanks to short-circuiting.
        return (gpsGood && isWithinWindow(duration, fixStateChangeTime, fix.getTimestamp())) ? true:false;
    }

    private void onPowerReset(final Timestamp nowTime) {
        log.debug("power reset called");
        // A non-null powerResetTime makes updateOnlyWifiOn run its start-up checks before any
        // other rule.
        powerResetTime = nowTime;

        // Setting gpsOn first satisfies the assertion in turnGpsOff, and clearing wifiPeriod
        // satisfies the one in turnWifiOn, so both transitions run with their history resets
        // whatever the prior state.
        gpsOn = true;
        turnGpsOff();

        wifiPeriod = 0;
        turnWifiOn(1000, nowTime);
    }

    private void updateBothOn(final LocationFix wifiFix, final boolean hasWifiBadSpeed, final Timestamp nowTime) {
        log.debug("updateBothOn");

        // Rules are tried in order and only the first that matches acts; Wi-Fi is dropped once GPS
        // quality has held for about 5 s up to the fix time.
        if (isGpsGoodFor(5000, wifiFix)) {
            log.debug("turning wifi off because of good gps");
            turnWifiOff(nowTime);
        }
        else if (wifiPeriod != 10000 && noAccessPointsFor(10000, 4, nowTime) && isGpsSlow(5000, 2, nowTime)) {
            log.debug("lowering wifi scan rate because of low speed gps and no wps");
            changeWifiPeriod(10000, nowTime);
        }
        else if (wifiPeriod != 10000 && noAccessPointsFor(20000, 4, nowTime)) {
            log.debug("lowering wifi scan rate because of no wps for a long time");
            changeWifiPeriod(10000, nowTime);
        }
        else {
            final boolean cannotUseGps = isGpsNoFixFor(20000, nowTime);

            // GPS is dropped after 20 s without a fix if the last 4 scans over 20 s are all
            // stationary and also meet the HPE and access-point averages of isWifiStationary.
            if (cannotUseGps && allFixesStationary(20000, 4, nowTime) && isWifiStationary(20000, 4, nowTime)) {
                log.debug("turning gps off and using medium wifi scan rate because of no gps fix and wps stationary");
                turnGpsOff();
                changeWifiPeriod(5000, nowTime);
            }
            else if (cannotUseGps && hasWifiBadSpeed && isWifiStationary(20000, 1, nowTime)) {
                log.debug("turning gps off because no gps fix and associated");
                turnGpsOff();
            }
            else if (wifiPeriod == -1 && isWifiOnFor(60000, nowTime)) {
                log.debug("switching to medium wifi scan rate because of gps consistently chosen for a long time");
                changeWifiPeriod(5000, nowTime);
            }
        }
    }

    private boolean isWifiStationary(final long duration, final int minScanCount, final Timestamp nowTime) {
        final Pair n = getWifiHistory(duration, minScanCount, nowTime);
        // Integer division gives the average HPE and ceilDiv the average access-point count; for
        // example HPE sum 500 and AP sum 13 over 4 scans give 125 below 150 and 4 above 3, so
        // true.
        return (n != null && ((ScanSample)n.first).getHorizontalError() / ((Integer)n.second) < 150 && MathUtil.ceilDiv(((ScanSample)n.first).getAccessPointCount(), ((Integer)n.second)) > 3) ? true:false;
    }

    boolean isGpsBadFor(final long duration, final Timestamp nowTime) {
        return (badGpsSince != null && isWithinWindow(duration, badGpsSince, nowTime)) ? true:false;
    }

    private void adjustWifiPeriod(final Timestamp nowTime) {
        // The cast is exact for every value setPeriod receives in this class; any other value
        // trips the default assertion.
        switch ((int)wifiPeriod) {
        case 10000: {
            // The long period is left only after a scan that found access points.
            if (!hasAccessPoints) {
                break;
            }

            // Fewer than 4 GPS samples in 20 s picks the fast period, otherwise the user period.
            if (hasFewGpsFixes(20000, 4, nowTime)) {
                log.debug("changing from long period to fast scan because wps fix was obtained with bad gps");
                changeWifiPeriod(1000, nowTime);
            }
            else {
                log.debug("changing from long period to user period because wps fix was obtained and gps isn't bad");
                changeWifiPeriod(-1, nowTime);
            }

            break;
        }

        case 5000: {
            // With GPS on, the medium period holds while isWifiOnFor reports a minute; with GPS
            // off, it holds only while the latest sample is stationary.
            if (isGpsOn()) {
                if (isWifiOnFor(60000, nowTime)) {
                    break;
                }
                else {
                    log.debug("changing to user period from medium period because gps is no longer consistently chosen over wps");
                }
            }
            else {
                if (stationary) {
                    break;
                }
                else {
                    log.debug("changing to user period from medium period because got non-stationary");
                }
            }

            changeWifiPeriod(-1, nowTime);
            break;
        }

        case 1000: {
            // The fast period ends after about 5 s or 4 recorded scans, whichever comes first.
            if (isWithinWindow(5000, periodStartTime, nowTime) || fixesSincePeriodChange >= 4) {
                log.debug("changing to user period after fast scan is complete");
                changeWifiPeriod(-1, nowTime);
            }

            break;
        }

        case 0:
            break;

        case -1:
            break;

        default:
            assert false;
            break;
        }
    }

    private void updateOnlyWifiOn(final LocationFix wifiFix, final boolean hasWifiBadSpeed, final Timestamp nowTime) {
        log.debug("updateOnlyWifiOn");

        /* turn the gps on if start-up checks are satisfied */
        if (powerResetTime != null) {
            // The sample count and totals cover the whole buffer, without the duration filter used
            // by getWifiHistory.
            final int scanCount = wifiHistory.getSize();

            /* perform one-time start up checks */
            final ScanSample total = getTotalWifiHistory();

            // Checks run once 3 scans exist or about 5 s have passed since the reset; clearing
            // powerResetTime makes them one-time.
            if (scanCount >= 3 || isWithinWindow(5001, powerResetTime, nowTime)) {
                log.debug("performing one time start-up checks");
                powerResetTime = null;

                if (scanCount > 0) {
                    /* averages over all scans */
                    final int avgHpe = total.getHorizontalError() / scanCount;
                    final int avgAps = MathUtil.ceilDiv(total.getNumScannedAPs(), scanCount);
                    if (log.isDebugEnabled()) {
                        log.debug("num scans=" + scanCount + "; average APs=" + avgAps + "; average HPE=" + avgHpe);
                    }

                    // For example 3 scans with 60 scanned APs and HPE sum 180 average 20 APs and
                    // 60 m, so GPS stays off; a weaker but connected result passes the second
                    // test.
                    if (avgAps > 18 && avgHpe < 75) {
                        return;
                    }

                    if (hasWifiBadSpeed && avgAps > 8 && avgHpe < 100) {
                        return;
                    }
                }

                log.debug("turning gps on from one time start-up checks");
                turnGpsOn();
                return;
            }
            else if (scanCount > 0 && MathUtil.ceilDiv(total.getNumScannedAPs(), scanCount) <= 1) {
                powerResetTime = null;
                log.debug("turning gps on because of poor wifi scan at start-up");
                turnGpsOn();
                return;
            }

            /* wait for more start-up scans */
            return;
        }

        // After start-up, GPS comes on when no fix is supplied or fewer than half of 4 scans over
        // 10 s are stationary.
        if (wifiFix == null) {
            log.debug("turning gps on from no wps fix");
            turnGpsOn();
        }
        else if (hasFewStationaryFixes(10000, 4, nowTime)){
            log.debug("turning gps on from non-stationary wps");
            turnGpsOn();
        }
    }

    private boolean isWifiOn() {
        return (wifiPeriod != 0) ? true : false;
    }

    private boolean allFixesStationary(final long duration, final int minScanCount, final Timestamp nowTime) {
        final Pair n = getWifiHistory(duration, minScanCount, nowTime);
        // True only when every sample in the window is stationary; a window that does not qualify
        // gives false.
        return (n != null && ((ScanSample)n.first).getStationaryCount() == ((Integer)n.second)) ? true:false;
    }

    private boolean isGpsNoFixFor(final long duration, final Timestamp nowTime) {
        // fixStateChangeTime is non-null here because updateGpsHistory always sets it before this
        // is reached in updateState.
        return (!gpsHasFix && isWithinWindow(duration, fixStateChangeTime, nowTime)) ? true:false;
    }

    private void updateOnlyGpsOn(final Timestamp nowTime) {
        log.debug("updateOnlyGpsOn");
        // No GPS sample in about 3 s brings Wi-Fi back at the fast period, while 10 s of bad
        // quality brings it back at the long period.
        if (noGpsFixesSince(3000, nowTime)) {
            log.debug("turning wifi on from gps with no satellites");
            turnWifiOn(1000, nowTime);
        }
        else if (isGpsBadFor(10000, nowTime)) {
            log.debug("turning wifi on from poor gps");
            turnWifiOn(10000, nowTime);
        }
    }

    private boolean isGpsOn() {
        return gpsOn;
    }

    private boolean hasFewStationaryFixes(final long duration, final int minScanCount, final Timestamp nowTime) {
        final Pair n = getWifiHistory(duration, minScanCount, nowTime);
        // Fewer than half stationary: with 4 scans, 1 stationary gives 2 < 4 and true, while 2
        // stationary gives 4 < 4 and false.
        return (n != null && ((ScanSample)n.first).getStationaryCount() * 2 < ((Integer)n.second)) ? true:false;
    }

    private boolean noGpsFixesSince(final long duration, final Timestamp nowTime) {
        // A threshold of 1 makes this true only when there is no sample at all in the window.
        return hasFewGpsFixes(duration, 1, nowTime);
    }

    private String describePeriod(final long period) {
        return ((period == 0) ? "<disabled>" : ((period == -1) ? "<user period>":(String.valueOf(period))));
    }

    private void resetStationaryState() {
        // Clearing the history means windowed checks need fresh scans collected under the new
        // state.
        wifiHistory.clear();
        stationary = false;
        hasAccessPoints = false;
    }

    private void turnWifiOff(final Timestamp nowTime) {
        if (log.isInfoEnabled()) {
            log.info("turning wifi off (period was " + describePeriod(wifiPeriod) + ")");
        }

        assert isWifiOn();
        setPeriod(0, nowTime);
        resetStationaryState();
    }

    private boolean hasFewGpsFixes(final long duration, final int numFixesThreshold, final Timestamp nowTime) {
        if (numFixesThreshold <= 0) {
            throw new IllegalArgumentException("numFixesThreshold must be greater than zero: " + numFixesThreshold);
        }

        // The same 100 ms tolerance as isWithinWindow is applied to the window here.
        return (gpsHistory.countFresh(nowTime, duration - 100) < numFixesThreshold) ? true:false;
    }

    private boolean isWifiOnFor(final long duration, final Timestamp nowTime) {
        return (wifiSince != null && isWithinWindow(duration, wifiSince, nowTime)) ? true:false;
    }

    private void resetGpsState() {
        // Clears all GPS timing state, so the next updateGpsHistory call sees fixStateChangeTime
        // null and records a new state change.
        gpsHistory.clear();

        badGpsSince = null;

        wifiSince = null;

        fixStateChangeTime = null;
        lastFixTime = null;

        lastWifiFix = null;
    }

    /**
     * sets wifiPeriod and periodStartTime, and resets fixesSincePeriodChange
     */
    private void setPeriod(final long newPeriod, final Timestamp nowTime) {
        // Every period change goes through here, so periodStartTime and fixesSincePeriodChange
        // always refer to the current period.
        wifiPeriod = newPeriod;
        periodStartTime = nowTime;
        fixesSincePeriodChange = 0;
    }

    private boolean isGpsSlow(final long duration, final int minFixes, final Timestamp nowTime) {
        if (minFixes <= 0) {
            throw new IllegalArgumentException("minFixes must be greater than zero: " + minFixes);
        }

        final Pair n = getGpsHistory(duration, nowTime);
        // The count check runs first, so the division is never by zero; the average is the summed
        // speed divided by the number of samples in the window.
        return (((Integer)n.second) >= minFixes && ((SpeedSample)n.first).getSpeed() / ((Integer)n.second) <= 2.2222222222222223) ? true:false;
    }

    private Pair getWifiHistory(final long duration, final int minScans, final Timestamp nowTime) {
        final ScanSample result = new ScanSample();
        int numFixes = 0;
        Timestamp earliestTime = null;

        // Entries are summed into an empty ScanSample; earliestTime ends as the timestamp of the
        // last entry visited.
        for (final Object entry : wifiHistory.filteredEntries(duration - 100, minScans, nowTime)) {
            final ScanSample scanSample = (ScanSample) entry;
            result.addHistory(scanSample);
            ++numFixes;
            earliestTime = scanSample.getTimestamp();
        }

        // Null means too few samples or a span shorter than the window; every caller passes at
        // least 1, so earliestTime is set when the span is checked.
        if (numFixes < minScans) {
            return null;
        }
        else if (!isWithinWindow(duration, earliestTime, nowTime)) {
            return null;
        }

        return Pair.of(result, numFixes);
    }

    private void turnGpsOn() {
        log.info("turning gps on");
        assert !gpsOn;
        // Switching GPS clears both histories, so later rules wait for fresh evidence collected in
        // the new configuration.
        gpsOn = true;
        resetGpsState();
        wifiHistory.clear();
    }

    private void changeWifiPeriod(final long newPeriod, final Timestamp nowTime) {
        if (log.isInfoEnabled()) {
            log.info("changing wifi period from " + describePeriod(wifiPeriod) + " to " + describePeriod(newPeriod));
        }

        // Only changes the period of an active scan; turning Wi-Fi on or off goes through
        // turnWifiOn and turnWifiOff, which also reset scan state.
        assert isWifiOn();
        setPeriod(newPeriod, nowTime);
    }

    private void turnGpsOff() {
        log.info("turning gps off");
        assert gpsOn;
        gpsOn = false;
        resetGpsState();
        wifiHistory.clear();
    }

    private void turnWifiOn(final long newPeriod, final Timestamp nowTime) {
        if (log.isInfoEnabled()) {
            log.info("turning wifi on with period " + describePeriod(newPeriod));
        }

        assert !isWifiOn();
        setPeriod(newPeriod, nowTime);
        resetStationaryState();
    }

    private Pair getGpsHistory(final long duration, final Timestamp nowTime) {
        final SpeedSample result = new SpeedSample();
        int count = 0;

        // The window here is used as given, without the 100 ms tolerance applied elsewhere.
        for (final SpeedSample speedSample : gpsHistory.freshItems(nowTime, duration)) {
            result.addSpeed(speedSample);
            ++count;
        }

        return Pair.of(result, count);
    }

    private boolean isWifiActive() {
        // The long period is not counted as active Wi-Fi, so it stops the wifiSince clock.
        return ((wifiPeriod != 0) && (wifiPeriod != 10000)) ? true:false;
    }

    private ScanSample getTotalWifiHistory() {
        final ScanSample result = new ScanSample();

        for (final Object entry : wifiHistory) {
            result.addHistory((ScanSample) entry);
        }

        return result;
    }

    @Override
    public long getNextTime(final long time, final Timestamp nowTime) {
        // Maps the state onto the caller's requested time: the user period passes it through, off
        // returns 0, fast combines it with 1000 through min, and medium and long combine it with
        // their periods through max.
        switch ((int)wifiPeriod) {
        case -1:
            return time;

        case 0:
            return 0;

        case 1000:
            return (Long)CollectionUtils.min(wifiPeriod, time);

        case 5000:
        case 10000:
            return (Long)CollectionUtils.max(wifiPeriod, time);

        default:
            assert false;
            return time;
        }
    }

    @Override
    public void scheduleAt(final long newTime) {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean isExpired(final long time) {
        return true;
    }

    @Override
    public boolean isDue(final long toTime) {
        // Reports due whenever any Wi-Fi period, including the user period, is set.
        return isWifiOn();
    }

    @Override
    public long getRemaining(final long time) {
        return Long.MIN_VALUE;
    }

    @Override
    public Pair process(final long maxDelay, final Pair input, final Timestamp nowTime) {
        // The first element tells the caller whether GPS is needed.
        return Pair.of(isGpsOn(), Long.MAX_VALUE);
    }

    @Override
    public void submitResult(final LocationSet locationSet) {
        // Only marks the scan; updateState consumes the flag and count on its next call.
        wifiScanCompleted = true;
        wifiScanResultCount = (locationSet == null) ? 0 : locationSet.getWifi().size();
    }

    void updateState(final LocationFix gpsFix, final LocationFix wifiFix, final boolean hasGpsGoodSpeed, final boolean hasWifiBadSpeed, final Timestamp nowTime) {
        if (log.isDebugEnabled()) {
            log.debug("updateState(isWifiConnected=" + wifiConnected + ", wifiScanCompleted=" + wifiScanCompleted + ")");
        }

        // The first call, or a gap of at least the configured reset time since the last call,
        // restarts the schedule from the power-reset state.
        if (lastUpdateTime == null || isWithinWindow(WpsConfig.getTrackingResetTime(), lastUpdateTime, nowTime)) {
            onPowerReset(nowTime);
        }

        lastUpdateTime = nowTime;

        // A history sample is added only when a scan completed since the last call, and the flag
        // is cleared afterwards so no scan is counted twice.
        if (wifiScanCompleted) {
            addWifiHistory(gpsFix, wifiScanResultCount, hasWifiBadSpeed, nowTime);
        }
        wifiScanCompleted = false;
        wifiScanResultCount = 0;

        // The result may be a carried-over earlier fix, and it is this one that drives the GPS
        // history and the rules for both radios.
        LocationFix newWifiFix = getRecentWifiFix(wifiFix, nowTime);
        updateGpsHistory(newWifiFix, hasGpsGoodSpeed, nowTime);

        // The period is stepped before the on/off rules so that they act on the updated period.
        adjustWifiPeriod(nowTime);

        assert isWifiOn() || isGpsOn();

        if (isWifiOn() && isGpsOn()) {
            // The connection flag set by setActive is passed as the bad-speed argument of both
            // rule sets.
            updateBothOn(newWifiFix, wifiConnected, nowTime);
        }
        else if (isWifiOn()) {
            updateOnlyWifiOn(gpsFix, wifiConnected, nowTime);
        }
        else {
            updateOnlyGpsOn(nowTime);
        }

        if (log.isDebugEnabled()) {
            log.debug("new state: wifi period type= " + wifiPeriod + ", gps needed = " + isGpsOn());
        }
    }

    @Override
    public void reset() {
        /* reset the sample */
        wifiScanCompleted = false;
        // Drops a pending scan result so that it is never added to the history.
        wifiScanResultCount = 0;
    }

    /**
     * records whether wifi is connected
     */
    @Override
    public void setActive(final boolean isWifiConnected) {
        wifiConnected = isWifiConnected;
    }

    @Override
    public void setClock(final Timestamp nowTime) {
    }

    @Override
    public void setClockSynced(final Timestamp nowTime, final boolean isSynced) {
    }
}
