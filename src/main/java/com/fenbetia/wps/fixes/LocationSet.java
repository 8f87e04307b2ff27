package com.fenbetia.wps.fixes;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.fenbetia.spi.DurationFormatter.formatDuration;
import static com.fenbetia.spi.Timed.byTimestamp;
import static com.fenbetia.spi.cell.CellProvider.COMPARATOR;
import static com.fenbetia.spi.wifi.MacAddressed.BY_MAC;
import static com.fenbetia.util.CollectionUtils.allEqual;
import static com.fenbetia.util.CollectionUtils.filterWithin;
import static com.fenbetia.util.CollectionUtils.groupByKey;
import static com.fenbetia.util.CollectionUtils.isSortedBy;
import static com.fenbetia.util.CollectionUtils.isSubsetOfBy;
import static com.fenbetia.util.CollectionUtils.isSuffixOf;
import static com.fenbetia.util.CollectionUtils.minElement;
import static com.fenbetia.util.CollectionUtils.removeAdjacentDuplicates;
import static com.fenbetia.util.CollectionUtils.retainMarked;
import static com.fenbetia.util.CollectionUtils.sameElements;

/**
 * Immutable collection of Wi-Fi and cell records and GPS location fixes. GPS fixes are kept sorted by
 * timestamp. The "best" GPS location fix is the first one after sorting, taken before GPS fixes
 * without a matching Wi-Fi or cell record are pruned.
 */
public final class LocationSet
{
    /**
     * Returns empty location set
     */
    public LocationSet()
    {
        this(Collections.emptyList());
    }

    /**
     * When copy is false the given lists are taken over and changed in place (sorted,
     * deduplicated, pruned), so callers must pass lists they own and no longer use.
     */
    private LocationSet(final List wifi,
                        final List cell,
                        final List gps,
                        final LocationFix referenceFix,
                        final boolean copy)
    {
        final List wifi_;
        final List cell_;
        final List gps_;

        if (copy) {
            wifi_ = new ArrayList(wifi);
            cell_ = new ArrayList(cell);
            gps_ = new ArrayList(gps);
        } else {
            wifi_ = wifi;
            cell_ = cell;
            gps_ = gps;
        }

        // Sorting must come first: duplicates are removed only when adjacent, and the best GPS fix
        // is the first one in timestamp order.
        sortAll(wifi_, cell_, gps_);

        // Taken before pruning, so the best GPS fix is kept even when no Wi-Fi or cell record
        // matches it.
        bestGps = gps_.isEmpty() ? null : (LocationFix) gps_.get(0);
        pruneMatched(wifi_, cell_, gps_);
        this.wifi = Collections.unmodifiableList(wifi_);
        this.cell = Collections.unmodifiableList(cell_);
        this.gps = Collections.unmodifiableList(gps_);
        // Holds its own clone, so later changes to the caller's fix do not reach this set.
        this.referenceFix = referenceFix != null ? referenceFix.clone() : null;
    }

    public LocationSet(final List wifi, final List cell, final LocationFix gps, final LocationFix referenceFix)
    {
        // A null GPS fix becomes an empty list. The public constructor copies it, which matters
        // because the fixed-size list from Arrays.asList cannot be cleared by pruning.
        this(wifi, cell, gps == null ? Collections.emptyList() : Arrays.asList(gps), referenceFix);
    }

    private static String formatDelta(final Timestamp thenTs, final Timestamp nowTs)
    {
        // Right-aligns the formatted duration in a 10-character field so logged columns line up.
        return String.format("%1$10s", formatDuration(thenTs.millisUntil(nowTs)));
    }

    /**
     * Keeps only fixes within the sliding window of the minimum element's timestamp; an empty
     * input yields an immutable empty list.
     */
    private static List trimFixes(final Collection fixes, final long sliding)
    {
        if (fixes.isEmpty()) return Collections.emptyList();

        final Timestamp youngest = ((Timed) minElement(fixes)).getTimestamp();
        return filterWithin(fixes, sliding, youngest);
    }

    /**
     * Adds the best fix as well, so it survives a rebuild even if it was pruned. If it is also in
     * s.gps, the copy is removed again by the constructor's deduplication.
     */
    private static List collectGps(final List acc, final LocationSet s) {
        acc.addAll(s.gps);
        if (s.bestGps != null) acc.add(s.bestGps);
        return acc;
    }

    /**
     * Collection matching helper for GPS locations.
     */
    static void matchFixes(final Iterable a,
                           final Iterable b,
                           final MatchCallback callback,
                           final long maxAgeDelta)
    {
        // For each element of b, picks the qualifying fix of a (enough satellites, small enough
        // HPE) whose timestamp is nearest, within maxAgeDelta. The callback receives that fix's
        // index in a.
        final int minNsat = WpsConfig.getMinOrganicGpsNsat();
        final int maxHpe = WpsConfig.getMaxOrganicGpsHpe();

        Timed prev = null;
        for (final Timed bt : (Iterable<Timed>) b) {
            /* Skip an element whose timestamp equals that of the previous one. */
            if (prev != null && bt.getTimestamp().equals(prev.getTimestamp())) continue;

            int bestIndex = -1;
            LocationFix bestFix = null;
            // A fix exactly maxAgeDelta away still matches: with 5000 ms, a delta of 5000 matches
            // and 5001 does not.
            long bestDelta = maxAgeDelta;
            int ai = 0;
            for (final LocationFix at : (Iterable<LocationFix>) a) {
                long delta = Math.abs(bt.getTimestamp().millisSince(at.getTimestamp()));
                // With <=, a later fix at the same distance in time replaces an earlier one.
                if (at.getNSat() >= minNsat && at.getHPE() <= maxHpe && delta <= bestDelta) {
                    bestIndex = ai;
                    bestFix = at;
                    bestDelta = delta;
                }
                ++ai;
            }
            /* If available, call callback. */
            if (bestFix != null) callback.onMatch(bt, bestFix, bestIndex);
            prev = bt;
        }
    }

    private static void sortAll(final List wifi, final List cell, final List gps) {
        /* Sort Wi-Fi fixes. */
        Collections.sort(wifi);
        // Relies on the sort placing records with the same MAC next to each other.
        removeAdjacentDuplicates(wifi, BY_MAC);

        /* Sort cell fixes. */
        Collections.sort(cell);
        removeAdjacentDuplicates(cell, COMPARATOR);

        /* GPS fixes are sorted by timestamp. */
        final Comparator comp = byTimestamp;
        Collections.sort(gps, comp);
        // GPS fixes with identical timestamps collapse into one.
        removeAdjacentDuplicates(gps, comp);
    }

    private static void logMatches(final List wifi,
                                   final List cell,
                                   final List gps,
                                   final boolean[] runningObservedGpsMatch)
    {
        /* Internal logging only. */
        if (!Tunables.logInternal) return;

        final Logger l = Logger.getLogger(LogTag.class);

        /* Guard that prevents running the code below if the logger does not have debug enabled. */
        if (!l.isDebugEnabled()) return;

        final Timestamp time = Timestamp.obtain();

        l.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        {
            /* Group Wi-Fi and cell fixes. */
            final Map wifiMap = groupByKey(wifi);
            final Map cellMap = groupByKey(cell);

            /* Dump Wi-Fi */
            if (!wifiMap.isEmpty()) {
                l.debug("---------- Wi-Fi -----------");
                logMap(wifiMap, l, time);
            }
            /* Dump cell */
            if (!cellMap.isEmpty()) {
                l.debug("---------- Cell ------------");
                logMap(cellMap, l, time);
            }
        }
        l.debug("---------- GPS -------------");
        for (int ii = 0; ii < gps.size(); ++ii) {
            final LocationFix g = (LocationFix) gps.get(ii);
            l.debug("%s: [%s] %s", formatDelta(g.getTimestamp(), time),
                runningObservedGpsMatch[ii] ? "X" : "-",
                g);
        }
    }

    private static void logMap(final Map map, final Logger l, final Timestamp time)
    {
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            l.debug("%s: %s", formatDelta((Timestamp) entry.getKey(), time), entry.getValue().toString());
        }
    }

    private static void pruneMatched(final List wifi, final List cell, final List gps)
    {
        if (gps.isEmpty()) return;
        // With no Wi-Fi or cell records nothing can match, so all GPS fixes go; bestGps was
        // already captured.
        if (wifi.isEmpty() && cell.isEmpty()) {
            gps.clear();
            return;
        }
        final boolean[] runningObservedGpsMatch = new boolean[gps.size()];
        // One flag array serves both passes, so a fix matched by either Wi-Fi or cell is kept.
        final MatchCallback callback = new MatchFlagger(runningObservedGpsMatch);
        matchFixes(gps, wifi, callback, maxAge);
        matchFixes(gps, cell, callback, maxAge);
        // Logged before retainMarked so the flags still line up with gps indices and unmatched
        // fixes show as "-".
        logMatches(wifi, cell, gps, runningObservedGpsMatch);
        retainMarked(gps, runningObservedGpsMatch);
    }

    private boolean isNotWorseThan(final LocationSet s) {
        return new ScanComparator().compareScans(this, s) <= 0;
    }

    private boolean overlapsGps(final List gps2) {
        // True when all fixes of both lists share one tile key at the configured collapsing level.
        final Set gps_ = new HashSet(gps);
        gps_.addAll(gps2);
        return allEqual(gps_, new DistanceComparator(WpsConfig.getGpsCollapsingTileIdLevel()));
    }

    private List copyGps() {
        return collectGps(new ArrayList(0), this);
    }

    /**
     * Returns a new location set with no older fix than what may be used if the scan timestamp is used as an absolute
     * reference.
     *
     * @param scanTime The scan time used as reference.
     */
    public LocationSet dropOlder(final Timestamp scanTime)
    {
        // Wi-Fi is dropped entirely unless its minimum element lies within the sliding window of
        // scanTime. For example, with a 10000 ms window and that record 12000 ms before scanTime,
        // no Wi-Fi remains.
        List wifiFixes = Collections.emptyList();
        if (!wifi.isEmpty()) {
            final long sliding = WpsConfig.getWifiSlidingWindow();
            final Timestamp oldestFixTime = ((Timed) minElement(wifi)).getTimestamp();

            if (oldestFixTime.millisUntil(scanTime) <= sliding) {
                wifiFixes = filterWithin(wifi, sliding, oldestFixTime);
            }
        }

        // Cell records are trimmed against their own minimum element, not against scanTime.
        final List cellFixes = trimFixes(cell, WpsConfig.getCellSlidingWindow());
        // The lists built here are handed over without copying.
        return new LocationSet(wifiFixes, cellFixes, copyGps(), referenceFix, false);

    }

    /**
     * @return Wi-Fi fixes of this location set.
     */
    public final List getWifi()
    {
        return wifi;
    }

    /**
     * Returns true if all fixes of this location set match the given set.
     *
     * @param s A LocationSet.
     * @return True if this location matches the given one; false otherwise.
     */
    public boolean matches(final LocationSet s)
    {
        // && binds tighter than ||, so the GPS part holds when all GPS fixes are contained, or
        // when they overlap and this set is not worse.
        return wifiMatches(s.wifi) && cellMatches(s.cell) && (containsAllGps(s.gps)
                                                              || overlapsGps(s.gps) && isNotWorseThan(s));

    }

    /**
     * Returns true if the Wi-Fi records of this location set match the given ones by MAC address.
     *
     * @param records Wi-Fi records to check.
     * @return true if the Wi-Fi records match, false otherwise
     */
    public boolean wifiMatches(final List records)
    {
        return isSubsetOfBy(wifi, records, BY_MAC);
    }

    /**
     * Returns a set of union fixes obtained by merging this and the specified location set.
     *
     * @param other Location set to merge with this.
     * @return The merged location set.
     */
    public LocationSet merge(final LocationSet other)
    {
        /* Build Wi-Fi fix list. */
        final List wifiList = new ArrayList(wifi);
        wifiList.addAll(other.wifi);

        /* Build cell fix list. */
        final List cellList;
        // If the other set has no cell records, the merged set takes this set's cell records.
        if (other.cell.isEmpty()) {
            cellList = new ArrayList(cell);
        } else {
            cellList = new ArrayList(cell);
            cellList.addAll(other.cell);
        }
        // The other set's reference fix wins when present.
        final LocationFix mergedReferenceFix = other.referenceFix == null ? referenceFix : other.referenceFix;
        return new LocationSet(wifiList, cellList, collectGps(copyGps(), other), mergedReferenceFix, false);
    }

    /**
     * @return Cell fixes of this location set.
     */
    public final List getCell()
    {
        return cell;
    }

    /**
     * Returns true if the set of cell fixes of this location set matches the given one.
     *
     * @param records The cell record set to check.
     * @return True if the cell records match, false otherwise.
     */
    public boolean cellMatches(final List records)
    {
        return isSubsetOfBy(cell, records, COMPARATOR);
    }

    /**
     * @return GPS fixes of this location set.
     */
    public final List getGps()
    {
        return gps;
    }

    /**
     * Returns true if GPS locations of this set and of the given set are the same.
     *
     * @param a The location set to compare with.
     * @return True if the location sets are equal, false otherwise.
     */
    public boolean gpsMatches(final LocationSet a)
    {
        return sameElements(gps, a.gps, new PositionComparator());
    }

    /**
     * Returns true if GPS locations of this set contains all of the given locations. The given locations
     * must be ordered by timestamp.
     *
     * @param gps2 The list of GPS locations to look for.
     * @return {true} if containment holds, {false} otherwise.
     */
    public boolean containsAllGps(final List gps2)
    {
        // Checked only when assertions are enabled.
        assert isSortedBy(gps2, byTimestamp);
        return isSuffixOf(gps, gps2, new PositionComparator());
    }

    /**
     * Returns the first GPS fix of this set after sorting, or null if there was none.
     */
    public LocationFix getBestGps()
    {
        return bestGps;
    }

    /**
     * Returns true if any GPS fix of this location set matches one of the given records in time.
     *
     * @param records Set of records to check.
     * @return True if the location set hits the given record set.
     */
    public boolean anyGpsHit(final List records)
    {
        if (records.isEmpty() || gps.isEmpty()) return false;

        final int size = gps.size();
        final boolean[] runningObservedGpsMatch = new boolean[size];
        final MatchCollector callback = new MatchCollector(this, runningObservedGpsMatch);
        // Flags are set on indices of this set's GPS list, not of records.
        matchFixes(gps, records, callback, maxAge);
        for (int ii = 0; ii < size; ++ii) {
            if (runningObservedGpsMatch[ii]) return true;
        }
        return false;
    }

    public LocationFix getReferenceFix() {
        return referenceFix;
    }

    /**
     * Compares this location set with the supplied object for equality.
     *
     * The result is {@code true} if and only if the argument is not
     * {@code null} and is a {@code LocationSet} object with the same
     * elements for Wi-Fi fixes and for cell tower fixes.
     */
    @Override
    public boolean equals(final Object obj)
    {
        // Any argument that is not a LocationSet falls into the catch and gives false. GPS fixes
        // and the reference fix are not compared.
        try {
            if (obj == null) return false;
            final LocationSet that = (LocationSet) obj;
            return sameElements(cell, that.cell, COMPARATOR) &&
                    sameElements(wifi, that.wifi, BY_MAC);
        } catch (final ClassCastException e) {
            return false;
        }
    }

    /**
     * How many observations (all three types) are in this location set.
     */
    public int size()
    {
        // Counts GPS fixes after pruning; bestGps is not counted separately.
        return wifi.size() + cell.size() + gps.size();
    }

    /**
     * Returns true if this location set has WiFi or cell fixes
     */
    public boolean hasAny()
    {
        // GPS fixes are not considered.
        return !wifi.isEmpty() || !cell.isEmpty();
    }

    /* Hashes the first Wi-Fi record, else the first cell record. */
    @Override
    public int hashCode()
    {
        if (wifi.size() > 0) {
            return ((AccessPointRecord) wifi.get(0)).getMac().hashCode();
        } else if (cell.size() > 0) {
            return ((CellReading) cell.get(0)).getCellId().hashCode();
        } else {
            return 0;
        }
    }

    private final List wifi;
    private final List cell;
    private final List gps;
    private final LocationFix bestGps;
    private final LocationFix referenceFix;

    /**
     * Read once at class load; later configuration changes are not seen.
     */
    private static final long maxAge = WpsConfig.getMaxOrganicGpsAgeDelta();

    public LocationSet(List wifi) {
        this(wifi, Collections.emptyList());
    }

    public LocationSet(List wifi, List cell) {
        this(wifi, cell, (LocationFix) null, (LocationFix) null);
    }

    public LocationSet(List wifi, List cell, List gps, LocationFix referenceFix) {
        this(wifi, cell, gps, referenceFix, true);

    }
}
