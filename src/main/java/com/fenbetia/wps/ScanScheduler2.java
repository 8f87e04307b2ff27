package com.fenbetia.wps;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Collection;

/**
 * Schedules Wi-Fi scans, GPS, accelerometer and network use. The tracking and
 * background power managers are kept aligned on a shared alignment timestamp,
 * which is moved by completed scan sequences and adequate locations.
 */
class ScanScheduler2 {
    private final LocationProcessor trackingPowerManager;
    private final LocationProcessor backgroundPowerManager;
    private long                    userPeriod;

    // the timestamp that both power managers are aligned on
    private Timestamp               alignment;

    // time of the location that the internal schedule is based on
    private Timestamp               locationTime;
    // time of the last adequate GPS fix
    private Timestamp               lastGpsFix;

    // start of the scan sequence in progress, or null if there is none
    private Timestamp               scanSequence;
    /**
     * Start of the scan in progress; while non-null, requestWifiScan starts no other scan.
     */
    private Timestamp               wifiScanStart;
    private long                    externalPeriod;
    /**
     * Last network decision, null until first computed; used only to log changes.
     */
    private Boolean                 networkAllowed;
    /**
     * Times seen by the last successful background and active scans.
     */
    private Timestamp               backgroundScanTime;
    private Timestamp               activeScanTime;

    private Timestamp               cellSampleTime;
    /**
     * Non-null while an organic scan runs.
     */
    private Timestamp               organicScanStart;
    private Timestamp               lastOrganicScan;
    private Timestamp               lastOrganicSample;
    private Timestamp               externalLocationTime;

    private boolean                 wifiConnected;
    private boolean                 externalPower;

    /**
     * Long.MAX_VALUE means there is no external deadline.
     */
    private long                    externalDeadline;

    /**
     * Fields are assigned before reset() and setUserPeriod() because both call the power managers.
     * userPeriod and externalPeriod start at 0, so neither setter below takes its early return.
     */
    ScanScheduler2(LocationProcessor trackingPowerManager, LocationProcessor backgroundPowerManager) {
        this.trackingPowerManager = trackingPowerManager;
        this.backgroundPowerManager = backgroundPowerManager;
        backgroundScanTime = null;
        activeScanTime = null;
        externalLocationTime = null;
        wifiConnected = false;
        externalPower = false;
        externalDeadline = Long.MAX_VALUE;
        reset();
        setUserPeriod(1000L);
        setExternalSearchPeriod(Long.MAX_VALUE);
        resetAlignment();
    }

    /**
     * Computes the Wi-Fi period from the active power manager, shortened on
     * external power.
     *
     * @return wifi scan period
     */
    private long computeWifiPeriod(final Timestamp now, final long wifiPeriod,
            final Class logClass) {
        final Logger log = getLogger(logClass);

        final long nextWpsTime = getActivePowerManager().getNextTime(wifiPeriod, now);
        long period = wifiPeriod;

        // On battery power, use what the power manager returns.
        if (!externalPower) {
            if (log.isDebugEnabled()) {
                log.debug("Wi-Fi period: %s (battery)", DurationFormatter.formatDuration(nextWpsTime));
            }

            return nextWpsTime;
        }

        // On external power, limit the period by the configured external power Wi-Fi period.
        final boolean isTracking = isTracking();
        final long minTimeBetweenSearches;

        if (isTracking) {
            minTimeBetweenSearches = WpsConfig.getExtPowerTrackingWifiPeriod();
        } else {
            minTimeBetweenSearches = WpsConfig.getExtPowerBackgroundWifiPeriod();
        }

        // The configured external power period caps the requested one. For example, requested
        // 60000, configured 10000 and power manager 5000 give 5000.
        period = Math.min(minTimeBetweenSearches, period);

        // A non-positive power manager value is ignored here, so 60000, 10000 and 0 give 10000.
        if (nextWpsTime > 0) {
            period = Math.min(period, nextWpsTime);
        }

        if (log.isDebugEnabled()) {
            log.debug("Wi-Fi period: %s (external power, %s, wifi period = %s, between searches = %s)",
                    DurationFormatter.formatDuration(period), isTracking ? "tracking" : "background",
                    DurationFormatter.formatDuration(nextWpsTime),
                    DurationFormatter.formatDuration(wifiPeriod));
        }

        return period;
    }

    /**
     * Milliseconds until the next scan on one schedule. This is the later of the power manager's
     * remaining time and one period after the alignment. A non-positive result means a scan is
     * due.
     */
    private long computeTimeToNextScan(final Timestamp now, final long period,
            final boolean isExternalTime, final long timeUntilScanNeeded, final Class logClass) {
        final Logger log = getLogger(logClass);

        if (period <= 0) {
            log.debug("period is disabled, so using maximum time to next scan");

            return Long.MAX_VALUE; // wifi scanning probably disabled
        }

        final long timeUntilScanNeeded2 = getActivePowerManager().getRemaining(timeUntilScanNeeded);
        long bumpTime = 0L;

        // without an alignment timestamp there is no scan schedule to follow yet
        if (alignment != null) {
            final Timestamp alignTime = pickAlignment(isExternalTime);
            final long timeToNextScan = alignTime.millisUntil(now);

            // For example, period 10000 with the alignment 4000 ms old gives 6000.
            bumpTime = period - timeToNextScan;
        }

        // With no alignment bumpTime stays 0, so the result is then never negative.
        long n = Math.max(timeUntilScanNeeded2, bumpTime);

        // a negative time wraps around the period
        if (n < 0) {
            // Java's % keeps the sign, so the result lies in (-period, 0]. For example, -25000
            // with period 10000 becomes -5000.
            n %= period;
        }

        if (log.isDebugEnabled()) {
            log.debug("time to next scan event: %s (%s, until scan needed = %s, to next scan = %s)",
                    DurationFormatter.formatDuration(n), isExternalTime ? "external" : "internal",
                    DurationFormatter.formatDuration(timeUntilScanNeeded2),
                    DurationFormatter.formatDuration(bumpTime));
        }

        return n;
    }

    private Logger getLogger(Class logClass) {
        return Logger.getLogger(logClass);
    }

    private void onFailedScanCompleted(final Timestamp now, final Timestamp startScan) {
        // a failed scan is either a background scan (no start time) or an
        // active scan
        final Logger log = getLogger(FailedScanLog.class);

        if (startScan == null) {
            log.debug("failed background scan completed");
        } else {
            log.debug("failed active scan completed");

            if (scanSequence == null) {
                log.debug("no scan sequence in progress since a realignment occurred");
            } else {
                // if the next scan is due no later than a retry would be, retry
                // the scan; otherwise drop the scan sequence
                final long searchPeriod = getSearchPeriod(now, FailedScanLog.class);
                // Retry at most 1000 ms after the failed scan began, or one search period if that
                // is shorter. For example, period 5000 with the scan started 400 ms ago gives 600.
                final long returnTimeToScan = Math.max(0, Math.min(1000L, searchPeriod) - startScan.millisUntil(now));

                final long timeUntilNextScan = Math.max(0, getTimeUntilNextScan(now, FailedScanLog.class));

                final long wifiPeriod = computeWifiPeriod(now, searchPeriod, FailedScanLog.class);

                // A non-positive Wi-Fi period means scanning is disabled, so the sequence is
                // dropped as well.
                if (timeUntilNextScan > returnTimeToScan || wifiPeriod <= 0) {
                    log.debug("cancelling scan sequence without changing alignment since scan is no longer needed right away");

                    scanSequence = null;
                } else if (scanSequence.millisUntil(now) > WpsConfig.getMaxFailedScanTime()) {
                    log.warn("wifi scans failed for too much time");
                    stopScanSequence(now, FailedScanLog.class);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("scheduling next scan to occur in %s",
                                DurationFormatter.formatDuration(returnTimeToScan));
                    }

                    // A positive offset points back from now, so the alignment lies wifiPeriod -
                    // returnTimeToScan in the past. The next scan then falls due in
                    // returnTimeToScan. For example, 30000 and 600 put the alignment 29400 ms
                    // back.
                    alignment = Timestamp.offsetFrom(wifiPeriod - returnTimeToScan, now);
                }
            }
        }
    }

    /*
     * Get the separation between searches. That could be internal or external
     * depending on what is needed next, and that is computed using
     * getSearchTiming.
     */
    private long getSearchPeriod(final Timestamp now, final Class logClass) {
        // The pair holds (Boolean isExternal, Long period).
        return (Long) getSearchTiming(now, logClass).second;
    }

    private long getTimeUntilLocation(final Timestamp now, final boolean isExternal) {
        if (isExternal) {
            return getExternalTime(now);
        } else {
            return getInternalTime(now);
        }
    }

    /*
     * For the external schedule, the cell sample time is used when it is not
     * after the alignment; otherwise the alignment is used.
     */
    private Timestamp pickAlignment(final boolean isExternalTime) {
        // alignment must be non-null here; computeTimeToNextScan checks it first.
        if (isExternalTime) {
            if (cellSampleTime != null && alignment.compareTimestamp(cellSampleTime) >= 0) {
                return cellSampleTime;
            } else {
                return alignment;
            }
        } else {
            return alignment;
        }
    }

    /**
     * @return the time until Wi-Fi has to be enabled ahead of a scan
     */
    private long timeUntilEnable(final long timeUntilScan) {
        // For example, a scan in 5000 with 2000 needed to switch Wi-Fi gives 3000.
        return timeUntilScan - WpsConfig.getWifiStateChangeTime();
    }

    /**
     * Returns (Boolean isExternal, Long period) for whichever schedule scans sooner.
     */
    private Pair getSearchTiming(final Timestamp now, final Class logClass) {
        final long internalTime = getInternalTime(now);
        final long externalTime = getExternalTime(now);

        // The time between searches is that of the schedule with the sooner
        // next scan.
        final long internalTimeToScan = computeTimeToNextScan(now, userPeriod, false, internalTime, logClass);
        final long externalTimeToScan = computeTimeToNextScan(now, externalPeriod, true, externalTime, logClass);
        final long timeToNextScan = Math.min(internalTimeToScan, externalTimeToScan);
        // A tie goes to the internal schedule; only a strictly sooner external scan sets this.
        final boolean isExternal = timeToNextScan != internalTimeToScan;
        final long timeBetweenSearches;

        if (isExternal) {
            timeBetweenSearches = externalPeriod;
        } else {
            timeBetweenSearches = userPeriod;
        }

        final Logger log = getLogger(logClass);

        if (log.isDebugEnabled()) {
            log.debug("time between searches: %s %s (closest scan: %s) [internal: time to scan = %s, period = %s], [external: time to scan = %s, period = %s]",
                    DurationFormatter.formatDuration(timeBetweenSearches),
                    isExternal ? "external" : "internal",
                    DurationFormatter.formatDuration(timeToNextScan),
                    DurationFormatter.formatDuration(internalTimeToScan),
                    DurationFormatter.formatDuration(userPeriod),
                    DurationFormatter.formatDuration(externalTimeToScan),
                    DurationFormatter.formatDuration(externalPeriod));
        }

        return Pair.of(isExternal, timeBetweenSearches);
    }

    /**
     * false keeps the scan in progress so its completion is still matched; true forgets it.
     */
    private void resetPowerManagers(boolean enableAlignment) {
        getLogger(PowerStateLog.class).debug("resetting power managers");
        if (enableAlignment) {
            wifiScanStart = null;
        }
        trackingPowerManager.reset();
        backgroundPowerManager.reset();
    }

    private long getTimeUntilLocationNeeded(final Timestamp now, final Class logClass) {
        final long internalTime = getInternalTime(now);
        final long externalTime = getExternalTime(now);

        final long n = Math.min(internalTime, externalTime);
        final Logger log = getLogger(logClass);

        if (log.isDebugEnabled()) {
            log.debug("time until location needed: %s (internal = %s, external = %s)",
                    DurationFormatter.formatDuration(n),
                    DurationFormatter.formatDuration(internalTime),
                    DurationFormatter.formatDuration(externalTime));
        }

        return n;
    }

    private LocationProcessor getActivePowerManager() {
        return isTracking() ? trackingPowerManager : backgroundPowerManager;
    }

    /*
     * Ends the scan sequence in progress, if any, and aligns to its start.
     */
    private void stopScanSequence(final Timestamp now, final Class logClass) {
        if (scanSequence == null) {
            return;
        }

        final Logger logger = getLogger(logClass);
        logger.debug("stopping scan sequence");
        // The next period counts from when the sequence started, so retries inside it do not push
        // later scans back.
        alignment = scanSequence;
        scanSequence = null;

        // If the sequence took longer than a period, drop the alignment
        // instead so that another scan doesn't follow immediately.
        if (alignment.millisUntil(now) > computeWifiPeriod(now, getSearchPeriod(now, logClass),
                logClass)) {
            if (logger.isDebugEnabled()) {
                logger.debug("scan sequence took longer than a period, so realigning to current time: %s",
                        DurationFormatter.formatDuration(alignment.millisUntil(now)));
            }

            // A null alignment leaves the next scan to the power manager's remaining time alone.
            alignment = null;
        }
    }

    private long getInternalTime(final Timestamp now) {
        if (locationTime == null) {
            // With no location the internal schedule reads as long overdue. Half of Long.MIN_VALUE
            // leaves headroom for arithmetic with it.
            return Long.MIN_VALUE / 2;
        } else {
            // For example, userPeriod 10000 with the last location 4000 ms old gives 6000.
            return userPeriod - locationTime.millisUntil(now);
        }
    }

    private long getExternalTime(final Timestamp now) {
        if (externalLocationTime == null || externalDeadline == Long.MAX_VALUE) {
            // Without a deadline the external schedule reads as never needed, halved for the same
            // headroom.
            return Long.MAX_VALUE / 2;
        }

        // The deadline counts from when it was set. For example, 60000 set 20000 ms ago gives
        // 40000.
        return externalDeadline - externalLocationTime.millisUntil(now);
    }

    /*
     * @return the sampling period, or Long.MAX_VALUE / 2 when not tracking
     */
    long getSamplingPeriod(final Timestamp now) {
        final Logger log = getLogger(SamplingPeriodLog.class);

        if (isTracking()) {
            final long wifiSearchTime = getSearchPeriod(now, SamplingPeriodLog.class);
            // Sampling runs at least once a second, or faster when the search period is shorter.
            final long n = Math.min(1000L, wifiSearchTime);

            if (log.isDebugEnabled()) {
                log.debug("sampling period is " + DurationFormatter.formatDuration(n));
            }

            return n;
        } else {
            log.debug("not using sampling in background mode");

            return Long.MAX_VALUE / 2;
        }
    }

    /**
     * Get the time until the next scan event of either schedule (internal or
     * external).
     */
    long getTimeUntilNextScan(final Timestamp now, final Class logClass) {
        final Pair p = getSearchTiming(now, logClass);
        // The period is that of the sooner schedule, shortened on external power. The location
        // time comes from that same schedule.
        final long n = computeTimeToNextScan(now, computeWifiPeriod(now, ((Long) p.second).longValue(), logClass), ((Boolean) p.first).booleanValue(), getTimeUntilLocation(now, ((Boolean) p.first).booleanValue()), logClass);

        return n;
    }

    /*
     * Resets the power managers and clears the scan in progress.
     */
    void reset() {
        resetPowerManagers(true);
    }

    void setUserPeriod(final long period) {
        if (period <= 0) {
            throw new IllegalArgumentException("period must be greater than zero: " + period);
        }

        // An unchanged period returns before the power managers are rescheduled.
        if (period == userPeriod) {
            return;
        }

        final Logger log = getLogger(UserPeriodLog.class);

        if (log.isDebugEnabled()) {
            log.debug("user period was updated from %s to %s",
                    DurationFormatter.formatDuration(userPeriod),
                    DurationFormatter.formatDuration(period));
        }

        // isTracking reads userPeriod, so the old mode must be captured before the assignment.
        boolean isTrackingNow = isTracking();

        userPeriod = period;

        // reset both power managers when switching between tracking and
        // background mode
        if (isTracking() != isTrackingNow) {
            // false keeps wifiScanStart, so a scan already running is still tracked.
            resetPowerManagers(false);
        }

        trackingPowerManager.scheduleAt(period);
        backgroundPowerManager.scheduleAt(period);
    }

    /**
     * A time of Long.MAX_VALUE clears the deadline. Otherwise the deadline counts from now.
     */
    void setExternalDeadline(final long time, Timestamp now) {
        final Logger log = getLogger(ExternalSearchLog.class);
        final long elapsed;
        final long old;

        if (log.isDebugEnabled()) {
            old = externalDeadline;
            elapsed = getExternalTime(now);
        } else {
            // The old values are read only for the debug message.
            old = elapsed = 0;
        }

        externalDeadline = time;
        externalLocationTime = now;

        if (log.isDebugEnabled()) {
            log.debug("external time until location needed was updated from %s to %s (%s to %s)",
                    DurationFormatter.formatDuration(old),
                    DurationFormatter.formatDuration(time),
                    DurationFormatter.formatDuration(elapsed),
                    DurationFormatter.formatDuration(getExternalTime(now)));
        }
    }

    /**
     * Called for a cell sample; the time is saved when the radio was used, and
     * both power managers are told about it.
     */
    void onCellSample(final Timestamp now, final boolean hasRadio) {
        if (hasRadio) {
            getLogger(CellSampleLog.class).debug("saving cell sample timer");
            cellSampleTime = now;
        }

        // Both managers are told on every sample, even without the radio.
        backgroundPowerManager.setClockSynced(now, hasRadio);
        trackingPowerManager.setClockSynced(now, hasRadio);
    }

    void setPowerSource(final PowerSource powerSource) {
        // Any source other than EXTERNAL counts as battery.
        final boolean on = powerSource == PowerSource.EXTERNAL;

        if (on == externalPower) {
            return;
        }

        final Logger log = getLogger(PowerStateLog.class);

        if (log.isDebugEnabled()) {
            log.debug("power source was updated to " + powerSource);
        }

        externalPower = on;
    }

    /**
     * Shifts the alignment according to an adequate location, which may come
     * from a Wi-Fi based location or from GPS. Inadequate or null locations are
     * ignored.
     */
    void onLocation(final LocationFix locationFix, final Timestamp now) {
        final Logger log = getLogger(LocationAdequacyLog.class);
        final boolean adequate = locationFix != null
                ? locationFix.isHighQuality()
                : false; // locationFix might be null

        if (!adequate) {
            log.debug("ignoring inadequate location");
        } else {
            Timestamp newAlignment;

            // A WPS location that is not newer than the last background scan
            // is aligned to, unless an active scan completed after that
            // background scan.
            if (locationFix.getNAP() > 0 && backgroundScanTime != null
                    && locationFix.getTimestamp().compareTimestamp(backgroundScanTime) <= 0) {
                if (activeScanTime == null
                        || backgroundScanTime.compareTimestamp(activeScanTime) < 0) {
                    log.debug("received adequate background WPS location, so aligning to it");
                    stopScanSequence(now, LocationAdequacyLog.class);
                    newAlignment = locationFix.getTimestamp();
                    alignment = newAlignment;
                    locationTime = newAlignment;
                } else {
                    log.debug("received adequate active WPS location, so keeping same alignment");
                    // newAlignment is null here when no alignment exists, and both managers then
                    // get a null clock.
                    newAlignment = alignment;
                    locationTime = newAlignment;
                }
            } else {
                if (locationFix.getNAP() <= 0) {
                    // In tracking mode a GPS fix leaves a running scan sequence alone.
                    if (!isTracking()) {
                        stopScanSequence(now, LocationAdequacyLog.class);
                    }

                    if (alignment == null) {
                        log.debug("received adequate active GPS location and aligning to it since no saved alignment");
                        alignment = locationFix.getTimestamp();
                        newAlignment = alignment;
                    } else {
                        log.debug("received adequate active GPS location and keeping same alignment");
                        newAlignment = alignment;
                    }

                    locationTime = newAlignment;
                    // A non-null lastGpsFix is required for organic scans.
                    lastGpsFix = locationFix.getTimestamp();
                } else {
                    log.debug("received adequate active WPS location, so keeping same alignment");
                    newAlignment = alignment;
                    locationTime = alignment;
                }
            }

            trackingPowerManager.flush();
            backgroundPowerManager.flush();

            // keep both power managers on the same alignment
            trackingPowerManager.setClock(newAlignment);
            backgroundPowerManager.setClock(newAlignment);
        }
    }

    void setWifiConnected(final boolean connected) {
        if (connected == wifiConnected) {
            return;
        }

        final Logger log = getLogger(PowerStateLog.class);

        if (log.isDebugEnabled()) {
            log.debug("Wi-Fi connection state was updated from %s to %s", wifiConnected, connected);
        }

        wifiConnected = connected;
        trackingPowerManager.setActive(connected);
        backgroundPowerManager.setActive(connected);
    }

    boolean onWifiScanCompleted(final LocationSet locationSet, final Timestamp now) {
        // what kind of scan was this?
        if (organicScanStart != null) {
            // this was an organic scan, so just wind back the organic scan setup
            getLogger(OrganicScanLog.class).debug("organic wifi scan completed");
            lastOrganicScan = organicScanStart;
            organicScanStart = null;
            return false;
        } else {
            // Every non-organic result goes to the power managers, including a null set from a
            // failed scan.
            trackingPowerManager.submitResult(locationSet);
            backgroundPowerManager.submitResult(locationSet);

            // Read before clearing, because onFailedScanCompleted uses it to tell an active scan
            // from a background one.
            final Timestamp startTime = wifiScanStart;

            // mark down that there wasn't an outstanding scan
            wifiScanStart = null;

            if (locationSet == null) {
                // error while executing a wifi scan
                onFailedScanCompleted(now, startTime);

                return true;
            } else {
                final Logger log = getLogger(ScanCompletedLog.class);
                // An empty scan counts as seen now; otherwise the time of the minimum record is
                // used.
                final Timestamp visibleTime = locationSet.getWifi().size() == 0 ? now : ((AccessPointRecord) CollectionUtils.minElement((Collection) locationSet.getWifi())).getTimestamp();

                if (scanSequence == null) {
                    log.debug("successful background scan completed");
                    backgroundScanTime = visibleTime;
                } else {
                    // a scan sequence in progress means this was an active scan
                    log.debug("successful active scan completed");
                    activeScanTime = visibleTime;
                }

                // Every successful scan ends the sequence, aligning to its start.
                stopScanSequence(now, ScanCompletedLog.class);
            }

            return true;
        }
    }

    /**
     * The first half of the pair is 1 to enable Wi-Fi, 0 to disable it or -1
     * to leave the Wi-Fi state the same. The second half is the time until
     * Wi-Fi has to be enabled, or Long.MAX_VALUE when it is enabled now.
     */
    Pair getWifiDecision(final Timestamp now) {
        final Logger log = getLogger(WifiEnableLog.class);

        if (externalPower) {
            log.debug("enable Wi-Fi because on external power");

            return Pair.of(1, Long.MAX_VALUE);
        }

        final long timeToScan = getTimeUntilNextScan(now, WifiEnableLog.class);
        final long timeToEnable = timeUntilEnable(timeToScan);

        // The two thresholds leave a band in between. With a 2000 ms change time, a scan in 1500
        // enables and 7000 disables (enable in 5000). A scan in 4000 leaves the state as it is.
        if (timeToEnable <= 0) {
            log.debug("enable Wi-Fi because next scan is soon (%s)",
                    DurationFormatter.formatDuration(timeToScan));

            return Pair.of(1, Long.MAX_VALUE);
        } else if (timeToScan > WpsConfig.getWifiStateChangeTime() * 3) {
            if (log.isDebugEnabled()) {
                log.debug("disable Wi-Fi because next scan is far away (time to enable: %s)",
                        DurationFormatter.formatDuration(timeToEnable));
            }

            // Wi-Fi goes off, so drop the scan sequence and the scan in progress
            scanSequence = null;
            wifiScanStart = null;

            return Pair.of(0, timeToEnable);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("leave Wi-Fi state the same (time to enable: %s)",
                        DurationFormatter.formatDuration(timeToEnable));
            }

            return Pair.of(-1, timeToEnable);
        }
    }

    /**
     * Clearing locationTime makes the internal schedule read as overdue (see getInternalTime).
     */
    void resetAlignment() {
        getLogger(PowerStateLog.class).debug("aligning power managers");
        cellSampleTime = null;
        scanSequence = null;
        alignment = null;
        locationTime = null;
        trackingPowerManager.setClock((Timestamp) null);
        backgroundPowerManager.setClock((Timestamp) null);
    }

    void setExternalSearchPeriod(final long time) {
        // Long.MAX_VALUE is accepted and is the starting value.
        if (time <= 0) {
            throw new IllegalArgumentException("time between searches must be greater than zero: " + time);
        }

        if (time == externalPeriod) {
            return;
        }

        final Logger log = getLogger(ExternalSearchLog.class);

        if (log.isDebugEnabled()) {
            log.debug("external time between searches was updated from %s to %s",
                    DurationFormatter.formatDuration(externalPeriod),
                    DurationFormatter.formatDuration(time));
        }

        externalPeriod = time;
    }

    /**
     * Passes through the decision of the active power manager, except that GPS
     * is always enabled on external power in tracking mode.
     */
    Pair getGpsDecision(final Timestamp now) {
        final Logger log = getLogger(GpsLog.class);

        if (externalPower && isTracking()) {
            log.debug("enable GPS because on external power in tracking mode");

            return Pair.of(1, Long.MAX_VALUE);
        }

        final Pair p = getSearchTiming(now, GpsLog.class);
        // The power manager gets the sooner schedule's time and the (isExternal, period) pair. It
        // returns (Boolean on, Long time).
        final Pair result = getActivePowerManager().process(getTimeUntilLocation(now, ((Boolean) p.first).booleanValue()), p, now);
        final boolean isOn = ((Boolean) result.first).booleanValue();
        final long n = ((Long) result.second).longValue();
        final boolean b = log.isDebugEnabled();

        if (isOn) {
            // decision is to turn on GPS
            if (b) {
                log.debug("enable GPS (time to disable: %s)", DurationFormatter.formatDuration(n));
            }

            return Pair.of(1, n);
        } else {
            // decision is to turn off GPS or leave it off
            if (b) {
                log.debug("disable GPS (time to enable: %s)", DurationFormatter.formatDuration(n));
            }

            return Pair.of(0, n);
        }
    }

    /**
     * Periods up to and including the configured maximum count as tracking.
     */
    boolean isTracking() {
        return userPeriod <= WpsConfig.getMaxTrackingPeriod();
    }

    /**
     * @return whether accelerometer should be enabled (1) or disabled (0)
     */
    int getAccelerometerDecision(final Timestamp now) {
        final Logger log = getLogger(AccelerometerLog.class);

        if (getActivePowerManager().isDue(getTimeUntilLocationNeeded(now, AccelerometerLog.class))) {
            log.debug("enable accelerometer");
            return 1;
        } else {
            log.debug("disable accelerometer");
            return 0;
        }
    }

    boolean hasExternalDeadline() {
        return externalDeadline != Long.MAX_VALUE;
    }

    /*
     * @return whether network requests should be allowed (true) or disallowed (false)
     */
    boolean getNetworkAllowed(final Timestamp now) {
        // External power together with a Wi-Fi connection always allows requests.
        final boolean onExternalPower = externalPower && wifiConnected;
        final boolean active = onExternalPower || getActivePowerManager().isExpired(getTimeUntilLocationNeeded(now, NetworkRequestLog.class));

        // The cached decision only suppresses repeated log lines; the result never depends on it.
        if (networkAllowed != null && networkAllowed.booleanValue() == active) {
            // no change
            return active;
        }

        final Logger log = getLogger(NetworkRequestLog.class);

        if (log.isDebugEnabled()) {
            if (onExternalPower) {
                log.debug("allowing network requests because connected to Wi-Fi and external power");
            } else {
                log.debug("%s network requests", active ? "allow" : "disallow");
            }
        }

        networkAllowed = active;

        return active;
    }

    /**
     * true -> schedule a wifi scan right now
     *
     * @return whether the wifi scan is needed or not
     */
    boolean requestWifiScan(final Timestamp now) {
        final Logger log = getLogger(WifiScanNeededLog.class);

        // only one scan at a time
        if (wifiScanStart != null) {
            if (log.isDebugEnabled()) {
                log.debug("a Wi-Fi scan is in progress: %s",
                        DurationFormatter.formatDuration(wifiScanStart.millisUntil(now)));
            }

            return false;
        }

        final long timeToScan = getTimeUntilNextScan(now, WifiScanNeededLog.class);

        if (timeToScan > 0) {
            return false;
        }

        log.debug("a Wi-Fi scan is needed");
        // Stays set until the scan completes, a reset, or Wi-Fi is turned off.
        wifiScanStart = now;

        // if this is the first entry into the sequence, then we need a marker
        // for when it started
        if (scanSequence == null) {
            // Only the first request of a sequence sets its start, back-dated by how overdue the
            // scan is. For example, -300 starts it 300 ms ago. Retries keep that start.
            if (log.isDebugEnabled()) {
                log.debug("starting new Wi-Fi scan sequence with initial elapsed of %s",
                        DurationFormatter.formatDuration(-timeToScan));
            }

            // timeToScan is not positive, so the sequence starts at or before now
            scanSequence = Timestamp.offsetFrom(-timeToScan, now);
        }

        return true;
    }

    /*
     * Long.MIN_VALUE when an organic scan should be started, Long.MAX_VALUE
     * otherwise.
     */
    Long getOrganicScanPriority(Timestamp now) {
        // Long.MIN_VALUE ranks first. Calling this can start an organic scan as a side effect.
        return shouldStartOrganicScan(now) ? Long.MIN_VALUE : Long.MAX_VALUE;
    }

    /**
     * Returning true from a new start also sets organicScanStart. After that it keeps returning
     * true until onWifiScanCompleted clears it.
     */
    boolean shouldStartOrganicScan(final Timestamp now) {
        // organic scans are only allowed in background mode with a GPS fix
        if (isTracking() || lastGpsFix == null) {
            return false;
        }

        final Logger log = getLogger(OrganicScanLog.class);

        if (organicScanStart != null) {
            // already running
            log.debug("organic wifi scan is needed");

            return true;
        } else if (getTimeUntilNextScan(now, OrganicScanLog.class) <= 0) {
            log.debug("a normal wifi scan is needed");

            return false;
        }

        // check that the gps data won't be too old
        final long sinceLastGpsFix = lastGpsFix.millisUntil(now);
        // Subtracting the longest scan keeps the fix within the allowed age when the scan ends.
        // For example, 60000 and 10000 allow a fix up to 50000 ms old.
        final long maxGpsAge = WpsConfig.getMaxOrganicGpsAgeDelta() - WpsConfig.getWifiMaxScanLength();

        if (log.isDebugEnabled()) {
            log.debug("elapsed since last gps fix: %s (%s max)",
                    DurationFormatter.formatDuration(sinceLastGpsFix),
                    DurationFormatter.formatDuration(maxGpsAge));
        }

        if (sinceLastGpsFix > maxGpsAge) {
            return false;
        }

        // The same period limits both organic samples and organic scans.
        final long period = WpsConfig.getWifiOrganicSamplePeriod();

        // rate limit organic samples
        if (lastOrganicSample != null) {
            long elapsed = lastOrganicSample.millisUntil(now);

            if (log.isDebugEnabled()) {
                log.debug("elapsed since last organic sample: %s (period is %s)",
                        DurationFormatter.formatDuration(elapsed),
                        DurationFormatter.formatDuration(period));
            }

            if (elapsed < period) {
                return false;
            }
        }

        // rate limit organic scans
        if (lastOrganicScan != null) {
            long elapsed = lastOrganicScan.millisUntil(now);

            if (log.isDebugEnabled()) {
                log.debug("elapsed since last organic scan: %s (period is %s)",
                        DurationFormatter.formatDuration(elapsed),
                        DurationFormatter.formatDuration(period));
            }

            if (elapsed < period) {
                return false;
            }
        }

        log.debug("starting organic wifi scan");
        organicScanStart = now;

        return true;
    }


    boolean allowCellSample(final Timestamp now) {
        final long timeToAllowCellSample = getTimeToCellWindow(now);
        final boolean allow = timeToAllowCellSample <= 0;
        final Logger log = getLogger(CellSampleLog.class);

        if (log.isDebugEnabled()) {
            log.debug("%s cell sample because %s until start of cell window", allow
                    ? "allow" : "disallow", DurationFormatter.formatDuration(timeToAllowCellSample));
        }

        return allow;
    }

    /*
     * Computes the time until the start of the window in which a cell sample
     * may be taken. A value of 0 or less means a cell sample can be taken
     * right now.
     */
    long getTimeToCellWindow(final Timestamp now) {
        final Logger log = getLogger(CellSampleLog.class);
        final boolean b = log.isDebugEnabled();

        if (isTracking()) {
            if (b) {
                log.debug("we are in tracking mode, using max time to next cell window");
            }

            return Long.MAX_VALUE;
        }

        if (!hasExternalDeadline()) {
            if (b) {
                log.debug("external location is not required, using max time to next cell window");
            }

            return Long.MAX_VALUE;
        }

        if (wifiScanStart != null) {
            if (b) {
                log.debug("scan is in progress, using max time to next cell window");
            }

            return Long.MAX_VALUE;
        }

        // the cell window starts ahead of the next external Wi-Fi scan by the
        // Wi-Fi enabling time plus the cell scan padding
        final long wifiPeriod = computeWifiPeriod(now, externalPeriod, CellSampleLog.class);
        final long timeToNextWifi = computeTimeToNextScan(now, wifiPeriod, true, getExternalTime(now), CellSampleLog.class);

        if (timeToNextWifi <= 0) {
            if (b) {
                log.debug("it is time for a wifi scan, using max time to next cell window");
            }

            return Long.MAX_VALUE;
        }

        // For example, next scan in 30000, 2000 to enable Wi-Fi and 5000 padding open the window
        // in 23000.
        final long timeToAllowCellSample = timeUntilEnable(timeToNextWifi) - WpsConfig.getCellScanPadding();

        if (b) {
            log.debug("time to cell window start: "
                    + DurationFormatter.formatDuration(timeToAllowCellSample));
        }

        return timeToAllowCellSample;
    }

    void onOrganicSampleCompleted(Timestamp now) {
        getLogger(OrganicScanLog.class).debug("organic wifi sample completed");
        lastOrganicSample = now;
    }

    /*
     * Compute the time until the next location is needed on the internal
     * schedule, or Long.MAX_VALUE if it is already due.
     */
    long getTimeToNextChange(final Timestamp now) {
        final long n = getInternalTime(now);
        final long timeToChange;

        if (n > 0) {
            timeToChange = n;
        } else {
            // An overdue or missing location gives Long.MAX_VALUE rather than a non-positive time.
            timeToChange = Long.MAX_VALUE;
        }

        final Logger log = getLogger(UserPeriodLog.class);

        if (log.isDebugEnabled()) {
            log.debug("time to next change (internal): %s (until location: %s)",
                    DurationFormatter.formatDuration(timeToChange),
                    DurationFormatter.formatDuration(n));
        }

        return timeToChange;
    }
}
