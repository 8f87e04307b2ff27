package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.cache.Hit;
import com.fenbetia.wps.cache.HitCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Class that implements the core location strategy: a combination of GPS and WPS
 */
class HybridLocator extends LocationStrategy {
    /**
     * While this constant is true, every check guarded by !assertionsOff is skipped, so the
     * preconditions those checks state are not enforced at run time.
     */
    private final static boolean assertionsOff = true;

    /**
     * Read once when the class loads; later config changes do not affect this limit.
     */
    private final static long maxHistoryAge = WpsConfig.getSmoothingThreshold();

    /** the number of satellites above which the GPS fix is considered full */
    private final static int fullSatelliteCount = WpsConfig.getGpsSatThreshold();

    /** the maximum distance from GPS above which the WPS fix is considered wrong */
    private final static double maxGpsWpsDistance = WpsConfig.getGpsJumpThreshold();

    private final Logger logger = Logger.getLogger(HybridLocator.class);
    /**
     * Stores pairs of (input fix, reported fix) through returnFix, but only in tracking mode.
     */
    private final LocationCache history = new LocationCache(WpsConfig.getLocationHistoryThreshold());
    private final AgeLimitedList gpsHistory =
        new AgeLimitedList(WpsConfig.getGpsHistoryThreshold());

    private final WpsLocationEstimator solver; // computes WPS locations

    private final LocationSmoother motionEstimator; // smooths location, bearing and speed

    private final StationaryDetector scanFilter; // detects whether the device is stationary
    private final ScanScheduler2 gpsQuality; // gps quality
    private final ScanScheduler gpsMonitor;

    private final StationaryLocationFilter stationarySmoother; // filters locations while stationary
    private boolean lastFixFromGps;
    private boolean lastFixCombined;
    private boolean smoothing;

    /** timestamp of the last GPS location seen */
    private Timestamp lastGpsTime;

    /** time when last strong gps fix happened */
    private Timestamp lastStrongGpsTime = null;

    private LocationFix injectedLocation; // last injected location

    /**
     * Creates a new instance of HybridLocator
     *
     * @param gpsMonitor  GPS monitor
     * @param gpsQuality GPS status
     *
     */
    public HybridLocator(ScanScheduler gpsMonitor, ScanScheduler2 gpsQuality) {
        this.scanFilter = new StationaryDetector();

        this.solver = new WpsLocationEstimator(this.scanFilter, this.history);
        this.gpsMonitor = gpsMonitor;
        this.gpsQuality = gpsQuality;

        this.motionEstimator = new LocationSmoother(this.scanFilter, this.history);
        this.stationarySmoother = new StationaryLocationFilter();

        this.lastFixFromGps = false;
        this.lastFixCombined = false;
        this.smoothing = false;

        this.injectedLocation = null;
    } // HybridLocator


    /**
     * Computes a location from the scanned APs, their known locations and GPS.
     *
     * @param scannedAps current AP scan
     * @param hits the located APs
     * @param requestedAps requested APs (unused)
     * @param pendingAps pending APs; expected to be empty
     * @param lastGpsLoc last GPS location (optional)
     * @param recentScans recent access point scans
     * @param enoughScans whether in tracking mode
     * @param now time of fix calculation
     *
     * @return a pair of a return code and an optional location
     */
    @Override
    public Pair locate(List scannedAps, HitCollection hits, Collection requestedAps,
                       Collection pendingAps, LocationFix lastGpsLoc,
                       List recentScans, boolean enoughScans, Timestamp now) {

        // The set of (cells of) APs in pendingAps is expected to be empty.
        if (!assertionsOff) {
            if (!(pendingAps.isEmpty())) {
                throw new AssertionError();
            }
        }

        // clean up any expired locations
        history.expire(now);

        // clean up old, bad GPS
        if (lastGpsLoc != null) {
            // if the HPE is missing, give it a default value
            if (!lastGpsLoc.hasHPE()) {
                lastGpsLoc = defaultGpsHpe(lastGpsLoc);
            }

            // remember the GPS fix only if it has not been seen before
            if (lastGpsTime != null && lastGpsTime.equals(lastGpsLoc.getTimestamp())) {
                logger.debug("gps location is not new");
            } else {
                // Record the time before the fix, so a repeated call with the same GPS timestamp
                // adds nothing to the GPS history.
                lastGpsTime = lastGpsLoc.getTimestamp();
                recordGpsFix(lastGpsLoc);
            }

            // if the timestamp is too old, ignore GPS
            long delay = lastGpsLoc.getTimestamp().millisUntil(now);
            // A stale fix was still recorded above and can come back through findFresh; it is only
            // dropped as this call's current GPS. A delay equal to the threshold is still used.
            if (delay > WpsConfig.getGpsReuseThreshold()) {
                logger.debug("not using gps location because it is too old");
                lastGpsLoc = null;
            } // if
        } // if

        // expire the old history
        gpsHistory.removeOlderThan(now);

        if (!assertionsOff) {
            if (hits.size() > scannedAps.size()) {
                throw new AssertionError();
            }
        }

        // Sort the scanned APs
        List sortedAps = new ArrayList(scannedAps);
        // Sorting uses the natural ordering of the scanned records; the caller's list is left
        // untouched.
        Collections.sort(sortedAps);

        List filteredAps = new ArrayList();
        // filteredAps is an output parameter that update fills; it is used below only in tracking
        // mode.
        this.scanFilter.update(sortedAps, recentScans, now, filteredAps);

        // This must run before removeUnseenAps and filterVenueAps, because it empties the extra
        // hits that both of them require to be empty.
        addUserAps(hits); // merge user APs into the hits
        boolean tracking = enoughScans;
        if (enoughScans) {
            logger.debug("in tracking mode (filtering cached scans and smoothing)");
            // In tracking mode the hits are pruned to the filtered scan, and sortedAps is replaced
            // by it. From here on, sortedAps.size() is the filtered count that selectSource and
            // applyDecision receive.
            removeUnseenAps(filteredAps, hits);
            sortedAps = filteredAps;
        } else {
            logger.debug("in one shot mode (accumulating scans)");
        }

        List venueAps = filterVenueAps(sortedAps, hits);
        List sortedMatches = new ArrayList(venueAps); // located APs, sorted
        Collections.sort(sortedMatches);

        if (logger.isDebugEnabled()) {
            logger.debug("number of APs scanned: " + sortedAps.size());
            logger.debug("number of APs after filtering: " + filteredAps.size() + " scanned, " + sortedMatches.size() + " located");
        }

        // Call the location engine
        Pair wpsResult = solver.calculateLocation(this.injectedLocation,
                                                  new ArrayList(sortedAps), sortedMatches, now, !enoughScans);

        // Fall back to historical location if WPS calculation failed
        if (wpsResult.second == null) {
            // getHistoryFix returns a clone, so the edits below do not change the stored history
            // entry.
            LocationFix historyFix = getHistoryFix(WpsConfig.getMaxElapsedTime(), now);

            if (historyFix != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("using location from history: " + historyFix);
                }

                // mark the fix as extrapolated
                historyFix.setProvider("dravizo_extrapolated");

                // degrade the HPE
                historyFix.degradeHpe(now);

                // clear the AP and cell counts
                historyFix.setNAP(0);
                historyFix.setNCell(0);

                // clear the satellite count
                historyFix.setSatCount(0);

                // stamp the fix with the current time
                historyFix.setTimestamp(now);
                // The fallback fix is reported as a fresh fix at now, with no APs, cells or
                // satellites.
                historyFix.setTime(0);

                wpsResult = Pair.of(WPSReturnCode.WPS_OK, historyFix);

                if (logger.isDebugEnabled()) {
                    logger.debug("extrapolated WPS location: " + historyFix);
                }
            }
        }

        // relevant gps (either newly gotten, or the latest valid one from history)
        LocationFix gpsLoc;
        if (lastGpsLoc == null) {
            // Used only when there is no current GPS fix or it was too old to reuse.
            gpsLoc = (LocationFix) gpsHistory.findFresh(now, WpsConfig.getGpsCarryOverThreshold());

            if (gpsLoc != null) { // there was a GPS fix, but was it any good?
                // A carried-over fix is dropped only when it has no satellites and is also not
                // precise; either one alone keeps it.
                if ((gpsLoc.getNSat() < 1) && (!gpsLoc.isGpsPrecise())) {
                    gpsLoc = null;
                } else {
                    logger.debug("using latest valid gps from history");
                } // fi
            } // if
        } else {
            gpsLoc = lastGpsLoc;
        } // if

        // choose the location source
        Pair result = selectSource(sortedAps.size(), (LocationFix) wpsResult.second, gpsLoc, now);

        // Update the GPS monitor (EVEN when lastGpsLoc == null)
        if (gpsMonitor != null) {
            LocationFix wpsLoc = (LocationFix) wpsResult.second;
            boolean gpsDecided = false;
            // Both GPS decisions count as GPS being chosen; WPS, XPS and NONE do not.
            if (result.first == FixSource.USE_GPS_RAW || result.first == FixSource.USE_GPS_SMOOTHED) {
                gpsDecided = true;
            }

            boolean stationary = false;
            // A detector whose base is not ready is treated as not stationary.
            if (scanFilter.isBaseReady() && scanFilter.isStationary()) {
                stationary = true;
            }
            // This gets lastGpsLoc, which can be null, rather than the carried-over gpsLoc.
            gpsMonitor.updateState(wpsLoc, lastGpsLoc, gpsDecided, stationary, now);
        }

        // This must run after gpsMonitor.updateState, because adjustGpsHpe reads the monitor's GPS
        // state for this call.
        result = applyDecision(result, sortedAps.size(), wpsResult, gpsLoc, tracking, now);

        // filter the location while stationary
        Boolean isStationary = null;
        // GPS speed takes precedence over the scan detector; if neither is available, null
        // (unknown) is passed to the filter.
        if ((gpsLoc != null) && gpsLoc.isSpeedSet()) {
            isStationary = Boolean.valueOf(gpsLoc.isSlow());
        } else if (scanFilter.isBaseReady()) {
            isStationary = scanFilter.isStationary();
        }
        logger.debug("location before stationary smoothing: " + ((LocationFix) result.second));

        LocationFix filteredFix = stationarySmoother.filter(isStationary, (LocationFix) result.second);

        // The decision code is still returned even when the filter holds back the location.
        if (filteredFix == null) {
            return Pair.of(result.first, null);
        }

        // in diagnosticsMode, add a marker
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(ReportJson.fixRequestReport(filteredFix, "dravizo_internal"));
        }

        // clone a copy for user app to poke at
        return Pair.of(result.first, filteredFix.clone());
    } // locate


    /**
     * Returns true if the GPS history has a fix with more than the full satellite count.
     */
    private boolean hasRecentFullGps() {
        // Go through the last locations we received from GPS
        Iterator enumeration = gpsHistory.iterator();

        while (enumeration.hasNext()) {
            // Get the next GPS location
            LocationFix recentLoc = (LocationFix) enumeration.next();

            // Strictly greater, the same test selectSource uses for raw GPS.
            if (recentLoc.getSatCount() > fullSatelliteCount) {
                return true;
            }
        } // while

        return false;
    } // hasRecentFullGps


    /**
     * Returns true if we have a valid location in the history list
     *
     * @param maxAge the maximum age of valid locations (in milliseconds)
     */
    private boolean hasValidHistory(long maxAge, Timestamp now) {
        // loop over all items in the history
        Iterator history1 = history.listPrimary(now, maxAge).iterator();
        LocationFix historyLoc;

        while (history1.hasNext()) {
            // find out if the next history item is satellite or wireless
            historyLoc = (LocationFix) history1.next();

            // Only WPS-based entries count, so a history that holds only GPS fixes does not turn
            // on GPS smoothing.
            if (historyLoc.isWpsBased()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns a copy of the first WPS based location in the history
     *
     * @param maxAge the maximum age of history locations (in milliseconds)
     * @param now timestamp
     * @return the location or null if none was found
     */
    private LocationFix getHistoryFix(long maxAge, Timestamp now) {
        // This reads listSecondary, while hasValidHistory reads listPrimary.
        Iterator history1 = history.listSecondary(now, maxAge).iterator();

        while (history1.hasNext()) {
            LocationFix historyLoc = (LocationFix) history1.next();

            if (historyLoc.isWpsBased()) {
                // A clone is returned, so callers can edit it without touching the history.
                return historyLoc.clone();
            }
        }

        return null;
    }


    /**
     * @param now  timestamp
     * @param lastGpsLoc last GPS location
     * @param wpsLoc last WPS location
     * @return true if WPS location is too far away from GPS location
     */
    private boolean isGpsWpsJump(Timestamp now, LocationFix lastGpsLoc,
                                 LocationFix wpsLoc) {

        // With a weak fix (null or under 4 satellites) and no strong fix in the last 20000 ms, a
        // jump is never reported. For example, a 3-satellite fix taken 5000 ms after a strong fix
        // is still checked by distance.
        if (lastGpsLoc == null || lastGpsLoc .getSatCount() < 4) {
            if (lastStrongGpsTime == null || lastStrongGpsTime .millisUntil(now) >= 20000) {
                return false;
            }
        }

        return TileUtils.greatCircleDistance(wpsLoc, lastGpsLoc)
               >= maxGpsWpsDistance;
    }


    private static boolean isStrongWps(LocationFix loc, int scanned) {
        // Both bounds are strict: an HPE of 75, or exactly 12 scanned APs, does not qualify.
        return loc.getHPE() < 75 && scanned > 12;
    }

    // orders access point records by getChannel()
    private static class AccumulatorComparator implements Comparator {

        /**
         * Orders by getChannel() ascending; filterVenueAps takes the maximum of this ordering.
         */
        public int compare(Object first, Object second) {
           return ((com.fenbetia.spi.wifi.AccessPointRecord) first).getChannel()
                  - ((com.fenbetia.spi.wifi.AccessPointRecord) second).getChannel();
        }
    }

    private static List intersectAps(Collection aps1, Collection aps2) {
        List<com.fenbetia.spi.wifi.AccessPointRecord> result =
            new ArrayList<com.fenbetia.spi.wifi.AccessPointRecord>();

        for (Iterator i = aps1.iterator(); i.hasNext(); ) {
            com.fenbetia.spi.wifi.AccessPointRecord x =
                (com.fenbetia.spi.wifi.AccessPointRecord) i.next();

            // Keeps aps1 records whose cell is in aps2, in aps1's order.
            if (aps2.contains(x.getCell())) {
                result.add(x);
            }
        }

        if (!assertionsOff) {
            if (result.size() != aps2.size()) {
                throw new AssertionError();
            }
        }

        return result;
    }

    /**
     * Picks the AP list holding the best known AP, judged by the AP's
     * scanned value and the size of the list.
     */
    private static Pair pickBestAps(Collection aps, List known) {
        Pair result = ComparablePair.of(Integer.valueOf(Integer.MIN_VALUE),
                                        Integer.valueOf(0));
        List bestEstimates = null;
        Map macMap = new HashMap();

        for (Iterator i = known.iterator(); i.hasNext(); ) {
            com.fenbetia.spi.wifi.AccessPointRecord x =
                (com.fenbetia.spi.wifi.AccessPointRecord) i.next();

            // Maps each scanned cell to its getChannel() value, which is used to rank the hits
            // below.
            macMap.put(x.getCell(), x.getChannel());

        }

        for (Iterator i = aps.iterator(); i.hasNext(); ) {
            List currentEstimates = (List) i.next();

            for (Iterator j = currentEstimates.iterator(); j.hasNext(); ) {
                Hit hit = (Hit) j.next();
                // Each hit is ranked by the pair (getChannel value of its scanned record, size of
                // its list).
                ComparablePair next = ComparablePair.of((Comparable) macMap.get(hit.getCell()),
                                                        Integer.valueOf(currentEstimates.size()));

                if (next.compareWith(result) > 0) {
                    result = next;
                    bestEstimates = currentEstimates;
                }
            }
        }

        // The list is null when no hit ranked above the starting pair.
        return Pair.of(result.first, bestEstimates);
    }

    /**
     * Selects a fix source.
     *
     * @param sats number of scanned APs
     * @param wpsLoc WPS location
     * @param gpsLoc GPS location
     * @param now timestamp
     *
     * @return selected location source and the reason
     */
    private Pair selectSource(int sats, LocationFix wpsLoc, LocationFix gpsLoc,
                              Timestamp now) {
        // Pick a data source.

        FixSource dataSource;
        String reason;
        LocationFix historyGpsLoc = history.takePrimary();

        // If this guard fails, GPS is not considered at all and the last else branch picks WPS or
        // NONE.
        if ((gpsLoc != null) && ((historyGpsLoc == null) ||
                                 (gpsLoc.getTimestamp().compareTimestamp(historyGpsLoc.getTimestamp()) <= 0))) {
            // The tests below run in order and the first match wins. Each later test can therefore
            // assume that every earlier one failed.
            if (gpsLoc.getSatCount() > fullSatelliteCount) {
                dataSource = FixSource.USE_GPS_RAW;
                reason = "number of sats > " + fullSatelliteCount;
            } else if (hasRecentFullGps()) {
                dataSource = FixSource.USE_GPS_SMOOTHED;
                reason = "good gps in history";
            } else if (wpsLoc == null) {
                dataSource = FixSource.USE_GPS_SMOOTHED;
                reason = "no wps fix";
            } else if (WpsConfig.isWpsOverZeroSatGpsEnabled() && gpsLoc.getSatCount() == 0) {
                dataSource = FixSource.USE_WPS;
                reason = "gps has zero sats and we have wps";
            } else {
                // getNAP() == 0 marks a WPS fix that was extrapolated from history, as set in
                // locate.
                if (wpsLoc.getNAP() == 0) {
                    logger.debug("wps is extrapolated (nap == 0)");

                    // An extrapolated WPS fix is used only if there is recent WPS history and the
                    // device is known to be stationary. Otherwise GPS is smoothed.
                    if (getHistoryFix(
                                WpsConfig.getWpsRelevanceThreshold(), now) == null) {
                        dataSource = FixSource.USE_GPS_SMOOTHED;
                        reason = "no relevant wps found";
                        return Pair.of(dataSource, reason);
                    }

                    if ((gpsLoc.isSpeedSet() && !gpsLoc.isSlow())
                            || !scanFilter.isBaseReady()
                            || !scanFilter.isStationary()) {
                        dataSource = FixSource.USE_GPS_SMOOTHED;
                        reason = "gps is high speed or wps does not have stationary or wps is not stationary";
                        return Pair.of(dataSource, reason);
                    }
                }

                // Here gpsLoc is non-null, so the distance check inside isGpsWpsJump has a GPS fix
                // to compare against.
                if (isGpsWpsJump(now, gpsLoc, wpsLoc)) {
                    dataSource = FixSource.USE_GPS_SMOOTHED;
                    reason = "|GPS - WPS| > " + maxGpsWpsDistance;
                } else if (wpsLoc.getHPE() > 250) {
                    dataSource = FixSource.USE_GPS_SMOOTHED;
                    reason = "WPS HPE > 250";
                } else if (isStrongWps(wpsLoc, sats)) {
                    dataSource = FixSource.USE_WPS;
                    reason = "scanned APs > 12 and WPS HPE < 75";
                } else if (gpsLoc.getSatCount() <= 3) {
                    dataSource = FixSource.USE_WPS;
                    reason = "gps sat <= 3";
                } else if (gpsLoc.getHPE() / WpsConfig.getHdopToHpe().floatValue() < 2.0F) {
                    dataSource = FixSource.USE_GPS_SMOOTHED;
                    reason = "HDOP < 2";
                } else if (sats > 8 && wpsLoc.getHPE() < 150) {
                    dataSource = FixSource.USE_WPS;
                    reason = "scanned APs > 8 and WPS HPE < 150";
                } else if (gpsLoc.getSatCount() == fullSatelliteCount) {
                    dataSource = FixSource.USE_GPS_SMOOTHED;
                    reason = "gps sat == " + fullSatelliteCount;
                } else if ((gpsLoc.isSpeedSet()) && gpsLoc.isSlow()) {
                    dataSource = FixSource.USE_WPS;
                    reason = "gps is low speed";
                } else {
                    dataSource = FixSource.USE_XPS;
                    reason = "gps is high speed";
                } // if
            } // if
        } else {
            // With no usable GPS, WPS is used whenever any WPS fix exists, including an
            // extrapolated one.
            dataSource = (wpsLoc != null)? FixSource.USE_WPS : FixSource.USE_NONE;
            reason = "no gps or gps is too old";
        } // if

        return Pair.of(dataSource, reason);
    } // selectSource


    /**
     * Acts on the location decision
     *
     * @param decision location decision and the reason to make it
     * @param sats the number of scanned APs
     * @param wpsResult original WPS or extrapolated result
     * @param gpsLoc GPS location
     * @param use3smoothingWindow whether in tracking mode
     */
    private Pair
    applyDecision(Pair decision, int sats, Pair wpsResult,
                  LocationFix gpsLoc, boolean use3smoothingWindow, Timestamp now) {
        switch ((FixSource) decision.first) {
        case USE_GPS_RAW:
            return buildRawGpsResult(gpsLoc, use3smoothingWindow, now,
                                     "decided to use raw GPS: " + decision.second);

        case USE_GPS_SMOOTHED:
            return buildSmoothedGpsResult(gpsLoc, use3smoothingWindow, now,
                                          "decided to use smoothed GPS: " + decision.second);

        case USE_WPS:
            return buildWpsResult(wpsResult, gpsLoc, sats, use3smoothingWindow,
                                  now, "decided to use WPS: " + decision.second);

        case USE_XPS:
            return buildXpsResult(gpsLoc, (LocationFix) wpsResult.second,
                                  use3smoothingWindow, now, "decided to use XPS: " + decision.second);

        // The WPS result is passed through unchanged, including its return code and a null
        // location.
        case USE_NONE:
            return wpsResult;

        // Every FixSource value has a case above, so this branch is reached only if a new value is
        // added.
        default:
            if (!assertionsOff) {
                throw new AssertionError();
            }

            return Pair.of(WPSReturnCode.WPS_ERROR, null);
        } // switch
    }


    private Pair buildWpsResult(Pair wpsResult, LocationFix gpsLoc, int scanned,
                                boolean use3smoothingWindow, Timestamp now, String reason) {
        if (logger.isDebugEnabled()) {
            logReportingBlock(2, reason);
        }

        LocationFix wpsLoc = (LocationFix) wpsResult.second;

        if (wpsLoc != null) {
            // An extrapolated fix leaves lastFixFromGps and lastFixCombined as they were, so the
            // log can name the source it was extrapolated from.
            if (wpsLoc.isExtrapolated()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("extrapolated fix based on previous " +
                             (lastFixFromGps? "gps" :
                              (lastFixCombined? "combined wps/gps" : "wps")));
                }
            } else { // non-extrapolated
                lastFixFromGps = false;
                lastFixCombined = false;
                logger.debug("non-extrapolated wps fix");
            } // if

            // inject the saved location into history when tracking
            if (use3smoothingWindow) {
                // Injection happens before the jump check, so an injected location also counts as
                // history.
                injectHistory(now, wpsLoc);
            }


            if (history.getPrimary(now, maxHistoryAge) != null) {
                double deltaDistance = TileUtils.greatCircleDistance(wpsLoc, history.takeSecondary());

                // A jump of at least the smoothing threshold always clears the history. A smaller
                // jump clears it only when it reaches the WPS jump threshold and the WPS fix is
                // strong.
                if ((deltaDistance >= WpsConfig.getSmoothingJumpThreshold())
                        || (deltaDistance >= WpsConfig.getWpsJumpThreshold() &&
                            isStrongWps(wpsLoc, scanned))) {
                    logger.debug("clearing location history since WPS location jumped");
                    history.clear();
                }
            }

            // smooth the WPS fix
            LocationFix newFix = smoothFix(wpsLoc);

            // prefer GPS satellite count and altitude if available
            if (gpsLoc != null) {
                // The satellite count is taken from GPS only for a fresh WPS fix; altitude is
                // taken from GPS in either case.
                if (!wpsLoc.isExtrapolated()) {
                    newFix.setNSat(gpsLoc.getNSat());
                }

                if (gpsLoc.hasAltitude()) {
                    newFix.setAltitude(gpsLoc.getAltitude());
                }
            } // if

            // prefer GPS bearing, else smooth the WPS bearing
            if ((gpsLoc != null) && gpsLoc.isBearingSet()) {
                newFix.setBearing(gpsLoc.getBearing());
            } else if (wpsLoc.isBearingSet()) {
                motionEstimator.smoothBearing(wpsLoc, newFix);
            } // if

            if ((gpsLoc != null) && gpsLoc.isSpeedSet()) {
                newFix.setSpeed(gpsLoc.getSpeed());
            } else {
                motionEstimator.smoothSpeed(wpsLoc, newFix);
            }

            // wpsLoc needed for injecting location into history
            return returnFix(wpsLoc, newFix, use3smoothingWindow);
        } else {
            logger.debug("no wps fix -> reporting no location");

            return wpsResult;
        }
    } // buildWpsResult



    /**
     * @param inputLoc input location
     * @param outputLoc output location
     * @param use3smoothingWindow whether in tracking mode
     * @return a Pair of result code and fix reference
     */
    private Pair returnFix(LocationFix inputLoc, LocationFix outputLoc, boolean use3smoothingWindow) {
        // History holds the unsmoothed input next to the reported output. The caller gets a clone,
        // so later edits cannot change the stored fix.
        if (use3smoothingWindow) {
            history.put(inputLoc, outputLoc);
        }

        return Pair.of(WPSReturnCode.WPS_OK, outputLoc.clone());
    }

    private Pair buildXpsResult(LocationFix gpsLoc, LocationFix cellLoc,
                                boolean use3smoothingWindow, Timestamp now, String reason) {
        if (logger.isDebugEnabled()) {
            logReportingBlock(3, reason);
        }

        lastFixFromGps = false;
        lastFixCombined = true;

        // Both fixes are non-null here: selectSource picks XPS only after it has checked that
        // gpsLoc and wpsLoc exist.
        LocationFix newFix = gpsLoc.clone();

        // The combined fix starts as a GPS copy and takes only its AP count from the WPS fix.
        newFix.setNAP(cellLoc.getNAP());

        // Latitude and longitude are the plain midpoint; for example, 42.0 and 42.2 give 42.1.
        newFix.setLatitude((gpsLoc.getLatitude()
                            + cellLoc.getLatitude())
                           / 2);
        newFix.setLongitude((gpsLoc.getLongitude()
                             + cellLoc.getLongitude())
                            / 2);
        // The larger HPE wins. For example, 30 and 120 give 120, so combining never claims more
        // accuracy than the worse input.
        newFix.setHPE(((Integer) CollectionUtils.max(
                           Integer.valueOf(gpsLoc.getHPE()),
                           Integer.valueOf(cellLoc.getHPE()))).intValue());
        // The older timestamp of the two inputs is kept.
        newFix.setTimestamp((Timestamp) CollectionUtils.min(
                                gpsLoc.getTimestamp(), cellLoc.getTimestamp()));
        newFix.setTime(0);
        newFix.setProvider("dravizo_xps");

        if (use3smoothingWindow) {
            injectHistory(now, newFix);
        } // if


        if (history.getPrimary(now, maxHistoryAge) != null) {
            double deltaDistance = TileUtils.greatCircleDistance(newFix, history.takeSecondary());

            if (deltaDistance >= WpsConfig.getSmoothingJumpThreshold()) {
                logger.debug("clearing location history since XPS location jumped");
                history.clear();
            }
        }

        LocationFix smoothedFix = smoothFix(newFix);

        // the combined fix is stored and reported smoothed
        return returnFix(newFix, smoothedFix, use3smoothingWindow);
    } // buildXpsResult


    /**
     * Rolls back to raw GPS location
     *
     * @param gpsLoc GPS location
     * @param use3smoothingWindow whether in tracking mode
     * @param now timestamp
     * @param reason reason for using the raw GPS result
     */
    private Pair buildRawGpsResult(LocationFix gpsLoc, boolean use3smoothingWindow, Timestamp now,
                                   String reason) {
        if (logger.isDebugEnabled()) {
            logReportingBlock(1, reason);
        }

        lastFixFromGps = true;
        lastFixCombined = false;

        // Leaving smoothing clears the history, so a later smoothing run does not blend in old
        // smoothed points.
        if (smoothing) {
            smoothing = false;
            logger.debug("clearing location history since stopped smoothing");
            history.clear();
        }

        LocationFix newFix = adjustGpsHpe(gpsLoc, now);

        newFix.setProvider("dravizo_gps");

        // A raw fix is stored as both input and output.
        return returnFix(newFix, newFix, use3smoothingWindow);
    } // buildRawGpsResult


    /**
     * Rolls back to smoothed GPS location
     *
     * @param gpsLoc GPS location
     * @param use3smoothingWindow whether in tracking mode
     * @param now timestamp
     * @param reason reason for using the smoothed GPS result
     */
    private Pair buildSmoothedGpsResult(LocationFix gpsLoc, boolean use3smoothingWindow,
                                        Timestamp now, String reason) {
        if (logger.isDebugEnabled()) {
            logReportingBlock(4, reason);
        }

        lastFixFromGps = true;
        lastFixCombined = false;

        if (use3smoothingWindow) {
            injectHistory(now, gpsLoc);
        } // if


        if (history.getPrimary(now, maxHistoryAge) != null) {
            // Besides the general threshold, a smaller jump of at least maxGpsWpsDistance clears
            // the history when the latest stored fix is not GPS-based.
            double deltaDistance =
                    TileUtils.greatCircleDistance(gpsLoc, history.takeSecondary());

            // detect a jump and flush the history if so
            if ((deltaDistance >= WpsConfig.getSmoothingJumpThreshold())
                    || ((deltaDistance >= maxGpsWpsDistance)
                        && !(history.takeSecondary()).isGpsBased())) {
                logger.debug("clearing location history since GPS location jumped");
                history.clear();
            }
        }

        LocationFix newFix = adjustGpsHpe(gpsLoc, now);
        LocationFix outputLoc;

        // The GPS fix's own timestamp is used as the reference time here, not now.
        if (hasValidHistory(maxHistoryAge, newFix.getTimestamp())) {
            logger.debug("smoothing gps");

            outputLoc = smoothFix(newFix);

            outputLoc.setProvider("dravizo_gps_smoothed");
        } else {
            outputLoc = newFix.clone();

            outputLoc.setProvider("dravizo_gps");

            // The smoothing flag is reset without clearing history; only buildRawGpsResult clears
            // history on this transition.
            if (smoothing) {
                logger.debug("stopping smoothing of gps");
                smoothing = false;
            }
        } // if

        return returnFix(newFix, outputLoc, use3smoothingWindow);
    } // buildSmoothedGpsResult


    /**
     * Raises the GPS HPE when the GPS monitor reports it as untrustworthy
     */
    private LocationFix adjustGpsHpe(LocationFix gpsLoc, Timestamp now) {
        // The HPE is raised only when GPS is tracking and the monitor has seen it bad for the last
        // 1000 ms.
        if ((gpsQuality != null)
                && gpsQuality.isTracking()
                && (gpsMonitor != null)
                && (gpsMonitor.isGpsBadFor(1000, now))) {
            logger.debug("adjusting HPE of GPS since it is not trustworthy");

            // Works on a copy, so the caller's fix and the GPS history keep the original HPE.
            gpsLoc = gpsLoc.clone();

            // The HPE is raised to the floor but never lowered.
            gpsLoc.setHPE(Math.max(gpsLoc.getHPE(),
                                   WpsConfig.getUntrustworthyGpsHpeFloor()));
        }

        return gpsLoc;
    } // adjustGpsHpe

    private void removeMissingAps(Collection newAps, Collection oldAps) {
        // Mutates oldAps in place. An empty old list is left as it is, and an empty new set
        // removes every old hit.
        if (oldAps.isEmpty()) {
            return;
        }

        if (newAps.isEmpty()) {
            oldAps.clear();
            return;
        }

        for (Iterator i = oldAps.iterator(); i.hasNext(); ) {
            Hit hit = (Hit) i.next();

            if (!newAps.contains(hit.getCell())) {
                i.remove();
            }
        }
    }

    private List filterVenueAps(List scannedAps, HitCollection hits) {
        if (!assertionsOff) {
            if (!hits.getExtraHits().isEmpty()) {
                throw new AssertionError();
            }
        }

        // With no scan or no keyed hits, all hits are used.
        if (scannedAps.isEmpty() || hits.getHitsByKey().isEmpty()) {
            return hits.getHits();
        }

        List outsideAccumulator =
            intersectAps(scannedAps, hits.getKeys());

        com.fenbetia.spi.wifi.AccessPointRecord maxAp =

            (com.fenbetia.spi.wifi.AccessPointRecord) Collections.max(
                outsideAccumulator, new AccumulatorComparator());

        // The strongest scanned match decides the path. At or above -75, the best-ranked list is
        // used only if it also reaches -75; otherwise the code falls through to all hits.
        if (maxAp.getChannel() >= -75) {
            Pair max = pickBestAps(hits.getHitsByKey().values(),
                                   scannedAps);

            if (((Integer) max.first).intValue() >= -75) {
                if (logger.isDebugEnabled()) {
                    logger.debug("venue has ap with max power >= -75 bBm");
                }

                if (!assertionsOff) {
                    if (max.second == null) {
                        throw new AssertionError();
                    }
                }

                return (List) max.second;
            }
        } else {
            for (Iterator i = hits.getHitsByKey().values().iterator();
                    i.hasNext(); ) {
                List next = (List) i.next();

                // Integer division: with 5 matched APs a list needs at least 3 entries. The first
                // qualifying list in map order is returned.
                if (next.size() > (outsideAccumulator.size() / 2)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("the majority of known APs " + next +
                                 " belongs to venue");
                    }

                    return next;
                }
            }
        }

        logger.debug("not using venue aps");

        return hits.getHits();
    }

    /**
     * Logs which reporting block is used
     * @param block the reporting block used (1 through 4)
     * @param reason a string describing why the reporting block was called
     */
    private void logReportingBlock(int block, String reason) {
        String message = "using reporting block " + block;

        // Block numbers match the callers: 1 raw GPS, 2 WPS, 3 XPS, 4 smoothed GPS.
        if (Tunables.logInternal) {
            message = message + " -> " + reason;
        }
        logger.debug(message);
    } // logReportingBlock


    /**
     * Injects a location to history
     * @param now time for which position is needed
     * @param loc location to inject to history
     */
    private void injectHistory(Timestamp now, LocationFix loc) {
        // Injects only a valid injected location, and only when there is no primary history within
        // the estimator's window.
        if (isInjectedValid(injectedLocation, now)
                && (history.getPrimary(now,
                                       WpsLocationEstimator.historyWindowMs)
                    == null)) {
            logger.debug("injecting location to history");

            // The stored injected fix itself is moved forward to the newer time, and this change
            // persists for later calls.
            if (injectedLocation.getTimestamp().compareTimestamp(loc.getTimestamp()) < 0) {
                injectedLocation.setTimestamp(loc.getTimestamp());
                injectedLocation.setTime(loc.getTime());
            } // if

            history.put(injectedLocation, injectedLocation);
        } // if
    }

    /**
     * Add recent user supplied access points to the hits
     */
    private void addUserAps(HitCollection hits) {
        for (Iterator i = hits.getExtraHits().iterator(); i.hasNext(); ) {
            Hit hit = (Hit) i.next();
            ListIterator j = hits.getHits().listIterator();

            for (; j.hasNext(); ) {
                Hit hit1 = (Hit) j.next();

                if (hit.getCell().equals(hit1.getCell())) {
                    logger.debug("choosing user AP: " + hit.getCell());
                    // The matching hit is replaced in place, so its position in the list stays the
                    // same.
                    j.set(hit);
                    // Stepping back makes hasNext() true below, which marks the AP as found even
                    // when the match was the last element.
                    j.previous(); // hack to be able to call hasNext()

                    break;
                }
            }

            // hasNext() is false only when the scan reached the end without a match.
            if (!j.hasNext()) {
                logger.debug("adding user AP: " + hit.getCell());
                hits.addHit(hit);
            }
        }

        // Extras are consumed on every call; removeUnseenAps and filterVenueAps require this list
        // to be empty.
        hits.getExtraHits().clear();
    }

    private void removeUnseenAps(Collection scannedAps, HitCollection hits) {
        if (!assertionsOff) {
            if (!hits.getExtraHits().isEmpty()) {
                throw new AssertionError();
            }
        }

        Collection cells = new HashSet();

        for (Iterator i = scannedAps.iterator(); i.hasNext(); ) {
            com.fenbetia.spi.wifi.AccessPointRecord next =
                (com.fenbetia.spi.wifi.AccessPointRecord) i.next();
            cells.add(next.getCell());
        }

        removeMissingAps(cells, hits.getHits());

        // Each keyed list is pruned, and a list left empty is removed from the map.
        for (Iterator i = hits.getHitsByKey().values().iterator();
                i.hasNext(); ) {
            List list = (List) i.next();

            removeMissingAps(cells, list);

            if (list.isEmpty()) {
                i.remove();
            }
        }
    }

    @Override
    public void update(LocationFix injectedLoc) {
        // Null and cell-only locations never replace the saved one.
        if (injectedLoc == null) {
            logger.debug("keeping previous injected location because new one is null");
            return;
        }

        if (injectedLoc.isCellOnly()) {
            logger.debug("keeping previous injected location because new one is cell-only");
            return;
        }


        if (injectedLocation == null) {
            logger.debug("saving new injected location because no previous one");
            injectedLocation = injectedLoc;
            return;
        }

        Timestamp now = Timestamp.obtain();

        // Quality is the pair (not valid now, timestamp). When the pairs are equal, the new
        // location replaces the old one.
        ComparablePair newQuality =
            ComparablePair.of(Boolean.valueOf(!isInjectedValid(injectedLoc, now)),
                              injectedLoc.getTimestamp());

        ComparablePair oldQuality =
            ComparablePair.of(
                Boolean.valueOf(!isInjectedValid(injectedLocation, now)),
                injectedLocation.getTimestamp());

        if (newQuality.compareWith(oldQuality) <= 0) {
            logger.debug("saving new injected location because it is better");
            injectedLocation = injectedLoc;
        } else {
            logger.debug("keeping previous injected location because it is better");
        }
    } // update


    /**
     * Returns true if the injected location is reliable and recent
     */
    private static boolean isInjectedValid(LocationFix injectedLoc, Timestamp now) {
        // A null location is never valid; an age exactly equal to maxHistoryAge still counts as
        // valid.
        return ((injectedLoc != null) && injectedLoc.isReliable()
                && (injectedLoc.getTimestamp().millisUntil(now) <= maxHistoryAge));
    }


    /**
     * Returns a smoothed copy of the fix and marks smoothing as active
     */
    private LocationFix smoothFix(LocationFix originalFix) {
        LocationFix result = originalFix.clone();
        motionEstimator.smoothLocation(originalFix, result);
        // This flag is what makes buildRawGpsResult clear the history later.
        smoothing = true;
        return result;
    }


    /**
     * Returns a copy of the fix with the default GPS HPE
     */
    private LocationFix defaultGpsHpe(LocationFix fix) {
        int hpe = WpsConfig.getUntrustworthyGpsHpeFloor();

        if (logger.isDebugEnabled()) {
            logger.debug("defaulting HPE of GPS to " + hpe);
        }

        // Works on a copy, so the caller's fix keeps having no HPE.
        fix = fix.clone();

        fix.setHPE(hpe);

        return fix;
    }


    /**
     * Resets the history and filters; also clears the GPS history in power saving mode
     */
    @Override
    public void setPowerSaving(boolean powerSaving) {
        // clear all histories
        history.clear();
        // Location history, the stationary filter and the injected location are reset in both
        // modes.
        stationarySmoother.reset();

        // forget the injected location
        this.injectedLocation = null;

        // the GPS history is cleared only in power saving mode
        if (powerSaving) {
            // Outside power saving the GPS history is kept, so carried-over GPS fixes survive the
            // reset.
            gpsHistory.clear();
        }
    } // setPowerSaving


    /**
     * Appends the specified GPS location to the history list
     */
    private void recordGpsFix(LocationFix gpsLoc) {
        if (gpsLoc != null) {
            // Add only new points to the GPS history, as a copy
            if (!gpsLoc.equals(gpsHistory.first())) {
                // A copy is stored, so later edits to the caller's fix do not reach the history.
                gpsHistory.addItem(gpsLoc.clone());
            }

            // remember when we're a strong fix
            if (gpsLoc.getSatCount() >= 4) {
                // Four satellites is the same threshold isGpsWpsJump uses to treat a fix as
                // strong.
                lastStrongGpsTime = gpsLoc.getTimestamp();
            }
        } // if

    } // recordGpsFix
}
