package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.List;
import java.util.Map;

/**
 * Caches scan results keyed by their beacon set, alongside a set of scans that produced no
 * location. Entry points are synchronized, and the private helpers assume the caller already holds
 * this instance's lock.
 */
final class LocationCache2
{
    private static final Logger log = Logger.getLogger(LocationCache2.class);

    private final TimedCache cache;
    private final MaxAgeTimedCache noLocationSet;

    LocationCache2()
    {
        this(WpsConfig.getRemoteCacheMaxSize());
    }

    LocationCache2(int size)
    {
        cache = new TimedCache(size);
        // Both caches get the same size limit; the no-location set also gets the configured
        // no-location max age.
        noLocationSet = new MaxAgeTimedCache(WpsConfig.getRemoteCacheNoLocationMaxAge(), size);
    }

    private Pair wrapLocation(LocationFix loc, LocationSet input, LocationSet cachedWps)
    {
        return buildCachedLocation(loc, input, cachedWps, false);
    }

    private Pair buildCachedLocation(
            final LocationFix loc,
            final LocationSet input,
            final LocationSet cachedWps,
            final boolean copyApSignals)
    {
        // The setters below act on this clone, not on the fix stored in the cache.
        Pair r = Pair.of(WPSReturnCode.WPS_OK, loc.clone());
        // Only beacons in both the scan and the cached key become the fix's basis; scan APs
        // {A,B,C} against key {B,C,D} give {B,C}.
        LocationSet commonLocationSet = new LocationSet(
            CollectionUtils.intersect(
                    input.getWifi(),
                    cachedWps.getWifi(),
                    MacAddressed.BY_MAC),
            CollectionUtils.intersect(
                    input.getCell(),
                    cachedWps.getCell(),
                    CellProvider.COMPARATOR));
        if (copyApSignals) {
            copyApSignals((LocationFix) r.second, commonLocationSet);
        }
        ((LocationFix) r.second).setFromResult(commonLocationSet);
        ((LocationFix) r.second).wpsInput = cachedWps;
        // A hit removes the matched entry, so the same scan hits again only after it is recorded
        // again.
        cache.remove(cachedWps);
        log.debug("%d-AP/%d-cell/%d-lac location found in cache", ((LocationFix) r.second).getNAP(),
                ((LocationFix) r.second).getNCell(), ((LocationFix) r.second).getNLac());
        return r;
    }

    private Pair wrapEntry(final Map.Entry entry, final LocationSet loc)
    {
        return buildCachedLocation((LocationFix) entry.getValue(), loc, (LocationSet) entry.getKey(),
                false);
    }

    /**
     * ValidEntryFilter matches lac-only fixes, so negating it drops those entries here.
     */
    private static Iterable validLocations(final Iterable locs)
    {
        return CollectionUtils.filtered(locs,
                CollectionUtils.NotPredicate.of(new ValidEntryFilter()));
    }

    /**
     * Requires loc.hasAny(). Candidates are non-lac-only entries that reach the AP fraction and
     * share a cell with loc.
     */
    private Map.Entry findBestPartialMatch(LocationSet loc, float fraction)
    {
        assert loc.hasAny();
        Iterable locs = validLocations(cache);
        locs = CollectionUtils.filtered(locs, new ApOverlapFilter(loc, fraction));
        // Ensures returned entries contains at least
        // one cell in the input.
        locs = CollectionUtils.filtered(locs, new CommonCellFilter(loc));
        return pickBestEntry(locs);
    }

    /**
     * An AccessPointRecord carries no provider, so the fix keeps its own; its time comes from the
     * shared records through setFromResult.
     *
     * @param location the location to update
     * @param cellLoc the location set shared by the input and the cached entry
     */
    private static void copyApSignals(LocationFix location, LocationSet cellLoc)
    {
    }

    // like wrapEntry, but also copies the AP signals.
    private Pair wrapFuzzyEntry(final Map.Entry entry, final LocationSet loc)
    {
        return buildCachedLocation((LocationFix) entry.getValue(), loc, (LocationSet) entry.getKey(),
                true);
    }

    /**
     * Keeps only lac-only entries, the complement of validLocations.
     */
    private static Iterable validLocationEntries(final Iterable locs)
    {
        return CollectionUtils.filtered(locs, new ValidEntryFilter());
    }

    /**
     * Like findBestPartialMatch but without the shared-cell test, so cached entries with no cells
     * can still match.
     */
    private Map.Entry findApOnlyMatch(LocationSet loc, float fraction)
    {
        assert !loc.getWifi().isEmpty();
        Iterable locs = validLocations(cache);
        locs = CollectionUtils.filtered(locs, new ApOverlapFilter(loc, fraction));
        return pickBestEntry(locs);
    }

    /**
     * Gets the best entry from `locs' and returns it, or returns null if there are no entries.
     * Order is first by number of APs, with ties broken by number of cells. If that entry has
     * fewer than 3 APs and no cells, the entry with the most cells is returned instead.
     *
     * @param locs an iterable over all wps objects we consider
     * @return the best wps entry, or null.
     */
    private Map.Entry pickBestEntry(Iterable locs)
    {
        List list = CollectionUtils.toList(locs);
        if (list.isEmpty()) return null;
        Map.Entry resMax = (Map.Entry) CollectionUtils.maxOf(list, new ApCountSortKey());
        // An entry with 2 APs and no cells falls through to the cell-count pick; with 3 APs, or
        // with any cell, it is returned.
        if (((LocationFix) resMax.getValue()).getNAP() >= 3
                || ((LocationFix) resMax.getValue()).getNCell() > 0) return resMax;
        return (Map.Entry) CollectionUtils.maxOf(list, new CellCountSortKey());
    }

    /**
     * Returns null on empty input; otherwise prefers most cells, with fewest APs winning ties.
     */
    private Map.Entry pickCellOnlyEntry(Iterable entries)
    {
        final List list = CollectionUtils.toList(entries);
        if (list.isEmpty()) return null;
        Map.Entry match = (Map.Entry) CollectionUtils.maxOf(list, new CellDescApSortKey());

        // If we discovered a cell location with no APs return it.
        if (((LocationFix) match.getValue()).getNAP() == 0) return match;

        // Otherwise return the entry with the most cells, ties broken by the most APs.
        return (Map.Entry) CollectionUtils.maxOf(list, new CellCountSortKey());
    }

    /**
     * Returns null on empty input; the candidate is the entry with most lacs and fewest APs on
     * ties.
     */
    private Map.Entry pickLacEntry(Iterable locs)
    {
        List list = CollectionUtils.toList(locs);
        if (list.isEmpty()) return null;
        Map.Entry match = (Map.Entry) CollectionUtils.maxOf(list, new LacSortKey());

        // If we discovered a lac location with no APs and no cells return it.
        if (((LocationFix) match.getValue()).getNAP() == 0 && ((LocationFix) match.getValue())
                .getNCell() == 0) return match;

        // Otherwise fall back to the last entry.
        return (Map.Entry) list.get(list.size() - 1);
    }

    /**
     * Checks whether the no-location set has an entry that the query matches.
     *
     * @param query the set of beacons to match
     * @return whether a matching no-location entry exists
     */
    private boolean isNoLocationMatch(LocationSet query)
    {
        assert query.hasAny();
        Iterable locs = noLocationSet;
        // is there an entry that the query matches?
        locs = CollectionUtils.filtered(locs, new QueryMatchFilter(query));
        return locs.iterator().hasNext();
    }

    /**
     * True when some lac-only cache entry passes QueryMatchFilter for loc; loc must have beacons.
     */
    private boolean hasLacSubsetMatch(LocationSet loc)
    {
        assert loc.hasAny();
        Iterable locs = validLocationEntries(cache);
        locs = CollectionUtils.filtered(locs, new QueryMatchFilter(loc));
        boolean r = locs.iterator().hasNext();
        if (r) log.debug("measurement cache contains a lac location subset match");
        return r;
    }

    // entries sharing at least one cell with the input.
    private Map.Entry findCellEntry(LocationSet loc)
    {
        assert !loc.getCell().isEmpty();
        Iterable locs = validLocations(cache);
        locs = CollectionUtils.filtered(locs, new CommonCellFilter(loc));
        return pickCellOnlyEntry(locs);
    }

    // use only exact CELL data.
    private Map.Entry findExactCellEntry(LocationSet loc)
    {
        assert !loc.getCell().isEmpty();
        Iterable locs = validLocations(cache);
        locs = CollectionUtils.filtered(locs, new CellOverlapFilter(loc));
        return pickCellOnlyEntry(locs);
    }

    // use only lac data.
    private Map.Entry findLacEntry(LocationSet loc)
    {
        assert !loc.getCell().isEmpty();
        // The whole cache is searched, lac-only entries included, since only cell keys are
        // compared.
        Iterable locs = cache;
        locs = CollectionUtils.filtered(locs, new CellKeyOverlapFilter(loc));
        return pickLacEntry(locs);
    }

    /**
     * Returns NO_WIFI_IN_RANGE for an empty scan, OK on a full-key hit, CANNOT_BE_DETERMINED on a
     * no-location hit, otherwise WPS_ERROR.
     */
    synchronized Pair lookupExact(LocationSet loc)
    {
        Logger logger = log;
        logger.debug("trying exact lookup...");
        if (!loc.hasAny()) {
            logger.debug("skipping lookup because no beacons scanned");
            return Pair.of(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
        }
        LocationFix r = (LocationFix) cache.get(loc);
        if (r != null) {
            r.setFromResult(loc);
            logger.debug("exact match found");
            return wrapLocation(r, loc, loc);
        }
        if (noLocationSet.get(loc) == null) {
            logger.debug("exact match lookup failed");
            return Pair.of(WPSReturnCode.WPS_ERROR, null);
        }
        logger.debug("no-location found");
        return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
    }

    /**
     * Searches the cache for an exact or partial match for a location set.
     *
     * @param loc the scanned location set
     * @param fracOverlap the minimum AP overlap for partial matches
     * @param fuzzyApFallbackMatchFraction the AP overlap for the fuzzy fallback, or 0 to disable it
     * @return the return code and the cached location, if any.
     */
    synchronized Pair locate(LocationSet loc,
            float fracOverlap,
            float fuzzyApFallbackMatchFraction)
    {
        Logger logger = log;
        logger.debug("searching...");
        Pair exactResult = lookupExact(loc);
        // WPS_ERROR, or an exact hit that is only lac-level, falls through to the looser searches;
        // every other code ends the search here.
        if (exactResult.first != WPSReturnCode.WPS_ERROR &&
                ((LocationFix) exactResult.second == null || !((LocationFix) exactResult
                        .second).isLacOnly())) {
            logger.debug("using result from exact lookup");
            return exactResult;
        }

        int ap = loc.getWifi().size(), cell = loc.getCell().size();
        // Full AP similarity is tried first, before the configured looser fraction.
        final float maxFracOverlap = 1.f;
        if (ap > 0 && cell > 0) {
            // AP and cell objects
            logger.debug("trying exact AP/partial cell lookup");
            Map.Entry entry = findBestPartialMatch(loc, maxFracOverlap);
            if (entry != null) return wrapEntry(entry, loc);
        }

        // Partial AP matching needs more than 3 scanned APs; a scan with 3 APs gets only the exact
        // AP passes.
        if (ap > 3 && cell > 0) {
            logger.debug("trying partial lookup");
            Map.Entry entry = findBestPartialMatch(loc, fracOverlap);
            if (entry != null) return wrapEntry(entry, loc);
        }

        // AP objects.
        if (ap > 0) {
            logger.debug("trying exact AP-only lookup");
            Map.Entry entry = findApOnlyMatch(loc, maxFracOverlap);
            if (entry != null) return wrapEntry(entry, loc);
        }

        if (ap > 3) {
            logger.debug("trying partial AP-only lookup");
            Map.Entry entry = findApOnlyMatch(loc, fracOverlap);
            if (entry != null) return wrapEntry(entry, loc);
        }

        // Fuzzy hits also take the provider of the smallest common AP.
        if (fuzzyApFallbackMatchFraction > 0.f) {
            logger.debug("fuzzy ap fallback configured, looking for match");
            if (ap > 0 && cell > 0) {
                Map.Entry entry = findBestPartialMatch(loc, fuzzyApFallbackMatchFraction);
                if (entry != null) {
                    logger.debug("got fuzzy fallback partial ap and cell intersect match");
                    return wrapFuzzyEntry(entry, loc);
                }
            }
            if (ap > 0) {
                Map.Entry entry = findApOnlyMatch(loc, fuzzyApFallbackMatchFraction);
                if (entry != null) {
                    logger.debug("got fuzzy fallback partial ap only match");
                    return wrapFuzzyEntry(entry, loc);
                }
            }
        }

        if (cell > 0) {
            // cell objects. Use the exact cell location
            logger.debug("trying exact cell-only lookup");
            Map.Entry match = findExactCellEntry(loc);
            // An exact cell match whose entry has APs is skipped here; the partial search below
            // strips its APs instead.
            if (match != null && ((LocationFix) match.getValue()).getNAP() == 0) {
                return wrapEntry(match, loc);
            }

            logger.debug("trying partial cell-only lookup");
            match = findCellEntry(loc);
            if (match != null) {
                final LocationFix cellFix = ((LocationFix) match.getValue()).clone();
                if (cellFix.getNAP() > 0) {
                    logger.debug("partial cell match on ap and cell location");
                    // drop the APs and use at least twice the default cell HPE.
                    cellFix.setNAP(0);
                    // With a default cell HPE of 400 and a cached HPE of 150, the result is 800.
                    cellFix.setHPE(Math.max(2 * WpsConfig.getDefaultCellHpe(), cellFix.getHPE()));
                } else {
                    assert cellFix.getNCell() > 0;
                    logger.debug("partial cell match on a cell location");
                    // double the HPE of the cell location
                    cellFix.setHPE(cellFix.getHPE() * 2);
                }
                return wrapLocation(cellFix, loc, (LocationSet) match.getKey());
            }
            // no cell match so fallback to look for lac coverage.
            logger.debug("trying lac look-up");
            match = findLacEntry(loc);
            if (match != null) {
                final LocationFix lac = ((LocationFix) match.getValue()).clone();
                // Zeroing AP and cell counts makes the fix read as lac-level; HPE never drops
                // below the default lac HPE.
                lac.setNAP(0);
                lac.setNCell(0);
                lac.setHPE(Math.max(WpsConfig.getDefaultLacHpe(), lac.getHPE()));
                return wrapLocation(lac, loc, (LocationSet) match.getKey());
            }
        }
        logger.debug("search failed");
        return Pair.of(WPSReturnCode.WPS_ERROR, null);
    }

    /**
     * Adds a location based on this scan.
     *
     * @param loc the key of the scan
     * @param location the return code and location of the scan
     */
    synchronized void recordLocation(LocationSet loc, Pair location)
    {
        Logger logger = log;
        if (logger.isDebugEnabled())
            logger.debug("trying to add location which scanned " + loc.getWifi().size() + "-AP/" + loc
                    .getCell().size() + "-cell");
        if (!loc.hasAny()) {
            logger.debug("not adding location because no beacons scanned");
            return;
        }

        Object err = location.first;

        // The stored value is only a marker; lookups test the no-location set for non-null.
        if (err == WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
            logger.debug("adding scan to no-location set");
            noLocationSet.put(loc, Boolean.TRUE);
            return;
        }

        // Other failures are not cached, so the same scan is searched again next time.
        if (err != WPSReturnCode.WPS_OK) {
            if (logger.isDebugEnabled()) logger.debug("not adding location because of error: " + location.first);
            return;
        }
        cache.put(loc, location.second);
    }

    synchronized Pair locateWithDefaults(LocationSet ss)
    {
        // 0.8 is the AP similarity required for the partial passes.
        return locate(ss, 0.8f, WpsConfig.getFuzzyApMatchFallbackProbability());
    }

    /**
     * Returns the timestamp of the cache entry for the given location set.
     *
     * @param result the location set to look up
     * @return the timestamp of the cache entry
     */
    public synchronized Timestamp getCachedLocation(LocationSet result)
    {
        return cache.getTimestamp(result);
    }

    /**
     * Checks that the location set neither matches the no-location set nor has a lac subset match
     * in the measurement cache.
     *
     * @param loc the location set to check
     * @return whether neither match exists
     */
    synchronized boolean isUnknown(LocationSet loc)
    {
        return !isNoLocationMatch(loc) && !hasLacSubsetMatch(loc);
    }

}
