/*
 * Turns one Wi-Fi scan into a location fix. calculateLocation matches scanned APs to located
 * entries by MAC, merges nearby APs whose MACs differ in one nibble, picks a center from recent
 * history or the APs' median, drops APs far from that center, and then takes a weighted mean
 * position with an error estimate, speed and bearing. Each step rewrites the same AP list in
 * place, so grouping must run before clustering and clustering before averaging. Speed and bearing
 * read earlier fixes from the shared LocationCache, and bearing also consults the
 * StationaryDetector.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.cache.Hit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class for computing locations of clients given a list of APs with known locations.
 *
 */
class WpsLocationEstimator
{
    /**
     * Constant true, so every `!assertionsOff && ...` test below short-circuits and none of the
     * AssertionError branches can run; the conditions still state what each method expects.
     */
    private static final boolean _assertionsOff = true;
    
    private final Logger logger = Logger.getLogger(WpsLocationEstimator.class);

    private final StationaryDetector config;
    private final LocationCache history;

    /**
     * Read from WpsConfig once, at class initialization. It caps the age of a history fix that may
     * serve as a center (doubled when only one or two APs are left) and is the window passed to
     * history.getPrimary.
     */
    static final long historyWindowMs = WpsConfig.getMaxElapsedTime();
    /**
     * Extends the sample window in estimateSpeed and estimateBearing; for example, 5 samples and
     * 3000 ms give 5*1000+3000 = 8000 ms.
     */
    private static final long recentAgeMs = WpsConfig.getMaxGapTime();

    WpsLocationEstimator(StationaryDetector config, LocationCache history)
    {
        this.config = config;
        this.history = history;
    }

    /**
     * Adds the absolute latitude and longitude differences in degrees, with no projection. It is
     * used only by removeIsolatedAps, as a cheap closeness test against a cutoff in degrees.
     */
    private static double manhattanDistance(Location loc1, Location loc2)
    {
        return (Math.abs(loc1.getLatitude() - loc2.getLatitude()) +
                Math.abs(loc1.getLongitude() - loc2.getLongitude()));
    }

    /**
     * Gives the weight for averageLocation. During a booster the weight rises tenfold per 40 dB of
     * RSSI and falls with spread: RSSI -40 and spread 0.5 give 0.1/0.5 = 0.2, while RSSI -80 gives
     * 0.01/0.5 = 0.02. Outside a booster it uses three fixed tiers.
     */
    private double apWeight(ClusteredAp ap, boolean duringBooster)
    {
        double spread = ap.getSpread();

        if (duringBooster) {
            return Math.pow(10.0, ap.getRssi() / 40.0) / spread;
        } else {
            double groupSize = ap.getGroupSize();

            // A group larger than 18 with spread at most 0.4 counts six times a plain AP. Exactly
            // 18 with spread exactly 0.5 counts 0.4, and everything else counts 1.0.
            if (groupSize > 18.0 && spread <= 0.4) {
                return 6.0;
            } else if (groupSize == 18.0 && spread == 0.5) {
                return 0.4;
            } else {
                return 1.0;
            }
        }
    }

    /**
     * Prefers the local-history fix over the remote one. Each qualifies only if its age until now
     * is at most maxAge, so a stale secondary falls through to primary, and null means neither
     * qualifies.
     */
    private LocationFix pickCenter(LocationFix secondary, LocationFix primary,
                                   long maxAge, Timestamp now)
    {
        LocationFix center = null;

        if (secondary != null && secondary.getTimestamp().millisUntil(now) <= maxAge) {
            logger.debug("using local history as center");
            center = secondary;
        } else if (primary != null && primary.getTimestamp().millisUntil(now) <= maxAge) {
            logger.debug("using remote as center");
            center = primary;
        }

        return center;
    }

    /*
     * Picks a center from history or from the median of the APs and drops the
     * APs that are too far from it. Returns null when no center is found.
     */
    private LocationFix clusterAps(LocationFix primary, List aps, Timestamp now,
                                   boolean duringBooster)
    {
        final List originalAps = aps;
        final boolean assertionsOff = _assertionsOff;
        
        // Returns null with the list still empty, so calculateLocation reports that no APs remain.
        if (aps.isEmpty()) {
            logger.debug("no APs to cluster");
            return null;
        }

        // takeSecondary is called even when the center ends up coming from the APs. Fixes that are
        // not high quality are dropped, so only good fixes can anchor the cluster.
        LocationFix secondary = history.takeSecondary();

        if (secondary != null && !secondary.isHighQuality()) {
            secondary = null;
        }

        {
            if (primary != null && !primary.isHighQuality()) {
                primary = null;
            }
        }

        LocationFix center = pickCenter(secondary, primary, historyWindowMs, now);

        // now compute the center of a cluster of APs.
        //
        if (center == null)
        {
            final int origSize = aps.size();

            if (origSize >= 3) {
                // Drops every AP that has no other AP within 0.05 degrees of Manhattan distance,
                // before the median is taken, so a stray far AP cannot pull the center.
                removeIsolatedAps(aps, 0.05);

                final int size = aps.size();

                if (!assertionsOff && size == 1) {
                    throw new AssertionError();
                }

                if (logger.isDebugEnabled() && size < origSize) {
                    logger.debug("filtered " + (origSize - size) + " of " + origSize +
                             " aps by rough distance");
                }

                if (size > 1) {

                    // originalAps is the same list object as aps, so by default the median uses
                    // only the APs that survived removeIsolatedAps.
                    List midAps = originalAps;
                    final int minGroupSize = 18;

                    {
                        List filteredMidAps = new ArrayList();

                        for (ClusteredAp ap : (List<ClusteredAp>)aps) {
                            if (ap.getGroupSize() > minGroupSize) {
                                filteredMidAps.add(ap);
                            }
                        }

                        // When at least three survivors have a group size above 18, only those
                        // feed the median. For example, group sizes 20, 25, 30 and 5 give a median
                        // over the first three APs.
                        if (filteredMidAps.size() >= 3) {
                            midAps = filteredMidAps;
                        }
                    }

                    logger.debug("considering " + midAps.size() + " aps for median");

                    List latitudes = new ArrayList();
                    List longitudes = new ArrayList();

                    for (Location ap : (List<Location>)midAps) {
                        latitudes.add(ap.getLatitude());
                        longitudes.add(ap.getLongitude());
                    }

                    center = new LocationFix();
                    center.setLatitude(MathUtil.median(latitudes));
                    center.setLongitude(MathUtil.median(longitudes));
                    // Stamped with now, so filterByDistance adds no age tolerance around a median
                    // center.
                    center.setTimestamp(now);

                    logger.debug("using median in a cluster");
                } else {
                    if (!assertionsOff && size != 0) {
                        throw new AssertionError();
                    }

                    // Every AP was isolated, so aps is empty here and calculateLocation returns an
                    // error.
                    logger.debug("no cluster found (3 aps or more all far apart)");
                    return center;
                }
            } else if (origSize == 2) {
                // With two APs there is no median to trust. The pair is checked against four times
                // the filter radius that matches the current mode.
                final double apFilterRadius = (duringBooster ?
                                               WpsConfig.getOneShotApFilterRadius() :
                                               WpsConfig.getTrackingApFilterRadius());

                Location loc0 = (Location)aps.get(0);
                Location loc1 = (Location)aps.get(1);
                double distance = TileUtils.greatCircleDistance(loc0, loc1);

                // A pair closer than four radii is kept as it is, with no center and no distance
                // filtering; a 50 m radius accepts pairs under 200 m apart.
                if (distance < (apFilterRadius * 4.0)) {
                    logger.debug("found a 2-ap cluster");
                    return center;
                } else {
                    // A pair that is far apart is resolved only by a history fix, which may be up
                    // to twice the usual window old.
                    center = pickCenter(secondary, primary, 2 * historyWindowMs, now);
                    
                    if (center != null) {
                        logger.debug("using history in a 2-ap cluster");
                    } else {
                        logger.debug("no cluster found (2 aps far apart, no history)");
                        // Clearing the list makes calculateLocation report that no location can be
                        // determined, instead of averaging two disagreeing APs.
                        aps.clear();
                        return center;
                    }
                }
            } else {
                if (!assertionsOff && origSize != 1) {
                    throw new AssertionError();
                }

                // A single AP is kept alone unless a history fix, again within twice the window,
                // can serve as a center to test it against.
                center = pickCenter(secondary, primary, 2 * historyWindowMs, now);

                if (center != null) {
                    logger.debug("using history in a 1-ap cluster");
                } else {
                    logger.debug("found a single ap cluster");
                    return center;
                }
            }
        }

        // Reached only with a non-null center. The call trims aps to the APs within the adaptive
        // radius of that center.
        filterByDistance(center, now, aps, duringBooster);

        return center;
    }

    /**
     * Takes the weighted mean of AP latitudes and longitudes, with weights from apWeight, and sets
     * NAP to the number of APs used.
     */
    private LocationFix averageLocation(List aps, Timestamp now, boolean duringBooster)
    {
        final boolean assertionsOff = _assertionsOff;

        if (!assertionsOff && aps.isEmpty()) {
            throw new AssertionError();
        }

        List latitudes = new ArrayList();
        List longitudes = new ArrayList();
        List weights = new ArrayList();

        for (ClusteredAp ap : (List<ClusteredAp>)aps) {
            latitudes.add(ap.getLatitude());
            longitudes.add(ap.getLongitude());

            // weight by AP density and power:
            weights.add(apWeight(ap, duringBooster));
        }

        LocationFix answer = new LocationFix();

        answer.setLatitude(MathUtil.weightedMean(latitudes, weights));
        answer.setLongitude(MathUtil.weightedMean(longitudes, weights));
        answer.setNAP(aps.size());

        LocationFix primary = history.getPrimary(now, historyWindowMs);
        // Starts from the timestamp of the minimum element of aps under
        // CollectionUtils.minElement.
        ClusteredAp earliestAp = (ClusteredAp)CollectionUtils.minElement(aps);
        Timestamp earliestTime = earliestAp.getTimestamp();

        // When compareTimestamp ranks that time above the recent primary's timestamp, the
        // primary's timestamp is used instead.
        if (primary != null && earliestTime.compareTimestamp(primary.getTimestamp()) > 0) {
            earliestTime = primary.getTimestamp();
        }

        answer.setTimestamp(earliestTime);

        return answer;
    }

    /**
     * Returns null when history lacks enough or old enough samples, or when no consecutive pair
     * yields a speed; otherwise it returns a capped, normalized speed.
     */
    private Double estimateSpeed(LocationFix primary)
    {
        if (!_assertionsOff && primary == null) {
            throw new AssertionError();
        }

        if (!_assertionsOff && primary.getNAP() <= 0) {
            throw new AssertionError();
        }

        final int minSamples = WpsConfig.getMinVelocitySamples();
        final int maxSamples = WpsConfig.getMaxVelocitySamples();
        // For example, a maximum of 5 samples and a recent age of 3000 ms allow samples up to 8000
        // ms older than the new fix, and a minimum of 3 samples needs the last sample at least
        // 2000 ms old.
        final long maxAgeMs = maxSamples * 1000 + recentAgeMs;
        final long maxTimeGapMs = (minSamples - 1) * 1000;
        List samples = new ArrayList(maxSamples);

        // The new fix is always sample 0, so at most maxSamples-1 samples come from history.
        samples.add(primary);

        if (!loadSamples(minSamples, maxSamples, maxTimeGapMs,
                         maxAgeMs, primary.getTimestamp(), samples)) {
            return null;
        }

        List speeds = new ArrayList(samples.size());
        final double maxVelocity = WpsConfig.getMaxVelocity();

        for (int i = 0; i < samples.size() - 1; ++i) {
            LocationFix earlier = (LocationFix)samples.get(i);
            LocationFix later = (LocationFix)samples.get(i + 1);
            // Speeds are taken between neighbors in list order. Pairs where TileUtils.speed gives
            // null are skipped, and each speed is capped at the maximum velocity.
            Double speed = pairwiseDistance(earlier, later);

            if (speed != null) {
                speed = CollectionUtils.min(speed, maxVelocity);
                speeds.add(speed);
            }
        }

        if (speeds.isEmpty()) {
            return null;
        }

        final double currentSpeed = MathUtil.median(speeds);
        // Averages the median pairwise speed with the speed from the first to the last sample,
        // divides by the normalization factor and caps the result at maxVelocity.
        final double normalizedSpeed = Math.min(MathUtil.average(currentSpeed,
                pairwiseDistance((LocationFix)samples.get(0),
                                 (LocationFix)samples.get(samples.size() - 1)).doubleValue()) / 
                                              WpsConfig.getVelocityNormalizationFactor(),
                                              maxVelocity);

        return normalizedSpeed;
    }

    /**
     * Passes the time between the two fixes, from earlierTime.millisSince(laterTime), to
     * TileUtils.speed along with both positions.
     */
    private static Double pairwiseDistance(LocationFix earlier, LocationFix later)
    {
        Timestamp earlierTime = earlier.getTimestamp();
        Timestamp laterTime = later.getTimestamp();

        long difference = earlierTime.millisSince(laterTime);

        return TileUtils.speed(earlier, later, difference);
    }

    /**
     * Relabels every index of oldGroup as newGroup, so the two groups become one with a single id.
     */
    private static void replaceGroup(int oldGroup, int newGroup, int[] groups)
    {
        for (int idx = 0; idx < groups.length; ++idx) {
            if (groups[idx] == oldGroup) {
                groups[idx] = newGroup;
            }
        }
    }

    /**
     * Keeps the APs closest to the center, widening the accepted radius in rings until enough APs
     * are found. The result replaces the contents of aps.
     */
    private void filterByDistance(final LocationFix center, final Timestamp now,
                                  final List aps, final boolean duringBooster)
    {
        List filteredAps = new ArrayList();
        int nAPs = aps.size();

        // precompute distances:
        double[] distances = new double[nAPs];
        {
            int folIndex = 0;

            for (Object obj : aps) {
                distances[folIndex++] = TileUtils.greatCircleDistance(center, (ClusteredAp)obj);
            }
        }

        // add a little extra tolerance based on the age of
        // the center:
        double distanceMeters =
            (center.getTimestamp().millisUntil(now) / 1000.0 *
             WpsConfig.getApFilterDistancePerSecond());

        double apFilterRadius = (duringBooster ?
                                 WpsConfig.getOneShotApFilterRadius() :
                                 WpsConfig.getTrackingApFilterRadius());

        // Starting at -1 lets the first ring include APs at distance 0.
        double prevBucketMax = -1.0;

        // each round adds the APs of the next, wider distance ring:
        for (int rounds = 1; ; ++rounds) {
            // With radius r and age tolerance d, the rings are [-1, r+d), [r+d, 2r+d) and [2r+d,
            // 4r+d); for example, r=100 and d=20 give limits of 120, 220 and 420 m.
            final double outerBucketMax = apFilterRadius + distanceMeters;

            for (int i = 0; i < nAPs; ++i) {
                if (distances[i] >= prevBucketMax && distances[i] < outerBucketMax) {
                    filteredAps.add(aps.get(i));
                }
            }

            // Stops once the configured minimum count is reached, after the third ring, or when
            // every AP has been taken, whichever comes first.
            if (filteredAps.size() >= WpsConfig.getAdaptiveDistanceMinNap() ||
                rounds >= 3 || filteredAps.size() == nAPs)
            {
                break;
            }

            prevBucketMax = outerBucketMax;
            apFilterRadius *= 2.0;
        }

        // Re-sorts by MAC because the rings add APs in distance order.
        Collections.sort(filteredAps, MacAddressed.BY_MAC);

        if (logger.isDebugEnabled()) {
            if (filteredAps.isEmpty()) {
                logger.debug("no cluster found");
            } else if (filteredAps.size() < aps.size()) {
                logger.debug("filtered " + (aps.size() - filteredAps.size()) +
                         " of " + aps.size() + " aps by adaptive distance " +
                         "using " + center + " as center");
            }
        }

        // Changes the caller's list in place; clusterAps and calculateLocation depend on seeing
        // the trimmed list.
        aps.clear();
        aps.addAll(filteredAps);
    }

    // Compute the virtual APs by finding groups of ClusteredAps
    // (within the given neighbor distance of each other) whose
    // MAC addresses differ in at most one nibble.
    // Then replace each group of ClusteredAps with a single
    // virtual AP located at the weighted average of the ClusteredAps' locations.
    private void groupNearbyAps(final List aps)
    {
        // groups[i] holds the index of the AP that heads AP i's group, and -1 means not yet seen.
        // Heads always take the lowest index in their group.
        final int[] groups = new int[aps.size()];

        Arrays.fill(groups, -1);

        for (int i = 0; i < aps.size(); ++i) {
            ClusteredAp macAddr1 = (ClusteredAp)aps.get(i);

            // If this is the first time this macAddr1 has been seen,
            // mark it as its own group:
            if (groups[i] < 0) {
                groups[i] = i;
            }

            for (int j = i + 1; j < aps.size(); ++j) {
                ClusteredAp macAddr2 = (ClusteredAp)aps.get(j);

                if (!macsDiffer(macAddr1.getCell().getAddress(),
                                macAddr2.getCell().getAddress()))
                {
                    final Location loc1 = macAddr1;
                    final Location loc2 = macAddr2;

                    double distance = TileUtils.greatCircleDistance(loc1, loc2);

                    // Joins the pair only if they are closer than the maximum virtual-AP distance
                    // and not already in the same group. An unseen j adopts i's group; otherwise
                    // the higher group id is folded into the lower one.
                    if (!(distance >= WpsConfig.getMaxVirtualApDistance()) && groups[i] != groups[j]) {
                        if (groups[j] < 0) {
                            groups[j] = groups[i];
                        } else {
                            // Merge the two groups into the lower-numbered one:
                            replaceGroup(Math.max(groups[i], groups[j]),
                                         Math.min(groups[i], groups[j]), groups);
                        }
                    }
                }
            }
        }

        // Every entry is a non-negative group id at this point. mergeGroups collapses each group
        // into its head and removes the other members from aps.
        mergeGroups(groups, aps);
    }

    // Match the scanned APs against their located entries.
    // The return value is sorted by MAC address.
    private static List matchApLocations(final List scanned, final List located)
    {
        // The visitor adds one ClusteredAp per MAC that appears in both lists. walkMerge relies on
        // both lists being sorted by MacAddressed.BY_MAC.
        ArrayList answer = new ArrayList
            (Math.min(scanned.size(), located.size()));

        CollectionUtils.MergeVisitor visitor =
            new CollectionUtils.MergeVisitor() {
                public void onBoth(int leftIndex, int rightIndex) {
                        AccessPointRecord scanAp =
                            (AccessPointRecord)(scanned.get(leftIndex));
                        Hit hit = (Hit)(located.get(rightIndex));

                        // The group size comes from the hit's signal and the spread from its
                        // weight, while the RSSI and timestamp come from the scan record.
                        answer.add
                            (new ClusteredAp(hit.getCell(),
                                             hit.getLatitude(),
                                             hit.getLongitude(),
                                             hit.getSignal().intValue(),
                                             hit.getWeight().doubleValue(),
                                             scanAp.getRssi(),
                                             scanAp.getTimestamp()));
                    }

                public void onLeftOnly(int leftIndex, int rightIndex) {
                        // scanned AP without a location: skipped
                    }

                public void onRightOnly(int leftIndex, int rightIndex) {
                        // location without a scanned AP: skipped
                    }
            };

        CollectionUtils.walkMerge(scanned, located, visitor, MacAddressed.BY_MAC);

        return answer;
    }

    /**
     * Compares each AP with every other AP and removes it if none lies within distanceCutOff. For
     * example, of three APs where two are 0.01 apart and one is 1.0 away, only the far one is
     * removed.
     */
    private static void removeIsolatedAps(List aps, double distanceCutOff)
    {
        int i = 0;
        int j;

     scan_aps:
        while (i < aps.size()) {
            Location location_i = (Location)(aps.get(i));

            for (j = 0; j < aps.size(); ++j) {
                if (i != j) {
                    Location location_j = (Location)(aps.get(j));
                    double distance = manhattanDistance(location_i, location_j);

                    if (distance < distanceCutOff) {
                        // Advances only when the AP is kept. After a removal, the same index
                        // already points to the next AP.
                        ++i;
                        continue scan_aps;
                    }
                }
            }

            aps.remove(i);
        }
    }

    // Merge all non-negative entries in `groups` and update the `aps' accordingly.
    private void mergeGroups(int[] groups, List aps)
    {
        // Each group is collapsed into its head, the entry at the lowest index, which must come
        // first in aps. Merged members are marked -1 and then removed.
        final boolean assertionsOff = _assertionsOff;
        
        if (!assertionsOff && groups.length != aps.size()) {
            throw new AssertionError();
        }
    
        // Walks from the highest index down, so the first member seen of a group is its last one.
        // The inner loop then absorbs every member between it and the head at once.
        for (int group_idx = groups.length - 1; group_idx >= 0; --group_idx) {
            final int current_group = groups[group_idx];

            if (current_group != -1 && current_group != group_idx) {
                final ClusteredAp clusterHead = (ClusteredAp)aps.get(current_group);
                int total_size = clusterHead.getGroupSize();
                double smallest_spread = clusterHead.getSpread();
                // Position is averaged weighted by group size; for example, a head of size 2 at
                // latitude 10 and a member of size 1 at latitude 13 give (20+13)/3 = 11.
                double lat_total = clusterHead.getLatitude() * total_size;
                double lon_total = clusterHead.getLongitude() * total_size;
                int rssi = clusterHead.getRssi();
                int ngroups = 1;

                for (int group_el_idx = group_idx; group_el_idx > current_group; --group_el_idx) {
                    if (groups[group_el_idx] == current_group) {
                        groups[group_el_idx] = -1;

                        ClusteredAp groupMember = (ClusteredAp)aps.get(group_el_idx);
                        int member_size = groupMember.getGroupSize();

                        total_size += member_size;

                        double spread = groupMember.getSpread();

                        // The merged AP keeps the smallest spread among its members.
                        smallest_spread = Math.min(smallest_spread, spread);
                        lat_total += groupMember.getLatitude() * member_size;
                        lon_total += groupMember.getLongitude() * member_size;
                        rssi += groupMember.getRssi();
                        ++ngroups;

                        if (logger.isDebugEnabled()) {
                            logger.debug("collapsing virtual AP " + groupMember.getCell() +
                                     " into group " + clusterHead.getCell());
                        }
                    }
                }

                // A zero total size leaves the raw sums in place rather than dividing by zero.
                if (total_size != 0) {
                    lat_total /= total_size;
                    lon_total /= total_size;
                }

                // Integer mean of the members' RSSIs, truncated toward zero; for example, -70 and
                // -75 give -145/2 = -72.
                rssi /= ngroups;

                clusterHead.setLatitude(lat_total);
                clusterHead.setLongitude(lon_total);
                clusterHead.setGroupSize(total_size);
                clusterHead.setSpread(smallest_spread);
                clusterHead.setRssi(rssi);
            }
        }

        {
            // Walks aps in step with groups and removes every entry whose group was marked -1
            // above.
            int dest_group_idx = 0;
            Iterator it = aps.iterator();

            while (it.hasNext()) {
                it.next();

                if (groups[dest_group_idx] == -1) {
                    it.remove();
                }

                ++dest_group_idx;
            }
        }
    }

    /*
     * Loads additional samples from history to the given list.
     */
    private boolean loadSamples(int minSamples, int maxSamples, long maxTimeGapMs,
                                long maxAgeMs, Timestamp now, List samples)
    {
        // Adds fixes from history.listSecondary, which are within maxAgeMs of now, until the list
        // holds maxSamples. Returns false when the list stays under minSamples or when its last
        // entry is younger than maxTimeGapMs.
        if (!_assertionsOff && samples.size() >= maxSamples) {
            throw new AssertionError();
        }

        Iterable<LocationFix> sampleIterable =
            history.listSecondary(now, maxAgeMs);

        for (LocationFix sample : sampleIterable) {
            if (samples.size() == maxSamples) {
                break;
            }

            samples.add(sample);
        }

        {
            boolean fail = false;

            if (samples.size() < minSamples) {
                fail = true;

                if (logger.isDebugEnabled()) {
                    logger.debug("not enough samples (" + samples.size() + " vs " + minSamples + ")");
                }
            } else {
                // The last entry in the list is the one whose age is checked against the minimum
                // span.
                LocationFix oldestSample = (LocationFix)samples.get(samples.size() - 1);
                long age = oldestSample.getTimestamp().millisUntil(now);

                if (age < maxTimeGapMs) {
                    fail = true;

                    if (logger.isDebugEnabled()) {
                        logger.debug("the age of samples is too small (" + age +
                                 " vs " + maxTimeGapMs + ")");
                    }
                }
            }

            if (fail) {
                return false;
            } else {
                return true;
            }
        }
    }

    // Tests whether two MAC addresses differ in more than one
    // nibble, i.e. are neither the same nor "neighbors".
    private static boolean macsDiffer(long mac1, long mac2)
    {
        // Compares the addresses one 4-bit nibble at a time, from the lowest nibble up through all
        // 16 nibbles of the long, and stops at the second nibble that differs. For example,
        // addresses ending in A1 and A2, equal elsewhere, differ in one nibble, so this returns
        // false and they may be grouped.
        long test = 0x0f;
        int diff_count = 0;

        while (test != 0) {
            if (((mac1 ^ mac2) & test) != 0) {
                ++diff_count;
            }

            if (diff_count > 1) {
                return true;
            }

            test <<= 4;
        }

        return false;
    }

    /**
     * Builds the horizontal position error from four normalized terms: the smallest spread, the AP
     * count, the positional variance and the strongest RSSI. The sum is then scaled, offset by
     * 118, clamped to the configured range and rounded.
     */
    private int computeHpe(List aps)
    {
        final boolean assertionsOff = _assertionsOff;
        
        if (!assertionsOff && aps.isEmpty()) {
            throw new AssertionError();
        }

        // smallest spread, capped at 0.5:
        double minSpread = 0.5;

        // Starts below any real RSSI, so the first AP always sets it.
        int maxRSSI = -255; // extremely faint AP!
        List lats = new ArrayList();
        List lons = new ArrayList();

        for (ClusteredAp ap : (List<ClusteredAp>)aps) {
            if (ap.getRssi() > maxRSSI) {
                maxRSSI = ap.getRssi();
            }

            if (ap.getSpread() < minSpread) {
                minSpread = ap.getSpread();
            }

            lats.add(ap.getLatitude());
            lons.add(ap.getLongitude());
        }

        final int nAP = aps.size();
        // Variance of the latitudes plus variance of the longitudes, in squared degrees, scaled by
        // 1e7 below.
        double variance = MathUtil.variance(lats) + MathUtil.variance(lons);

        final int minNapHpe = 118;
        final int maxHpeAddition = 47;

        // For example, a spread of 0.5 makes the first term about (11-4.7)*0.5/3.15 = 1.0. Four
        // APs add (0.5-0.45)*0.3/0.18 = 0.083, while a variance of 2.7e-7 and a strongest RSSI of
        // -75 each add 0.
        double hpe =
            ( (Math.pow(11.0, (minSpread - 0.16667) / 0.3334) - 4.7) * 0.5 / 3.15 +
              (Math.sqrt(1.0 / nAP) - 0.45) * 0.3 / 0.18 +
              ((variance * 10000000.0) -2.7) * 0.25 / 5.0 +
              (-maxRSSI - 75) * 0.2 / 7.0
              );

        // For example, hpe 1.083 gives 1.083*47/1.25+118 = 158.7, which rounds to 159 before
        // clamping.
        int answer = (int)Math.round
            (MathUtil.clamp(hpe * maxHpeAddition / 1.25 + minNapHpe,
                            WpsConfig.getMinHpe().doubleValue(),
                            WpsConfig.getMaxHpe().doubleValue()));

        return answer;
    }

    /**
     * Returns null when history has too few or too recent samples, or when no bearing can be
     * formed. Without reliable motion data it reuses the bearing of the primary fix taken from
     * history.
     */
    private Double estimateBearing(LocationFix primary)
    {
        if (!_assertionsOff && primary == null) {
            throw new AssertionError();
        }

        if (!_assertionsOff && primary.getNAP() <= 0) {
            throw new AssertionError();
        }

        final int minSamples = WpsConfig.getMinBearingSamples();
        final int maxSamples = WpsConfig.getMaxBearingSamples();
        final long maxAgeMs = maxSamples * 1000 + recentAgeMs;
        List samples;

        {
            final long maxTimeGapMs = (minSamples - 1) * 1000;
            
            samples = new ArrayList(maxSamples);

            // Unlike estimateSpeed, the new fix is not put into the list, so every sample comes
            // from history.
            if (!loadSamples(minSamples, maxSamples, maxTimeGapMs,
                             maxAgeMs, primary.getTimestamp(), samples)) {
                return null;
            }
        }

        boolean insufficientSpeedData = false;

        {
            // the samples are only used while the detector is ready
            // and not stationary, and all of them carry speed data:
            boolean sufficientBaseData = config.isBaseReady();
            
            // History samples are used only while the detector's base is ready and it does not
            // report stationary.
            insufficientSpeedData =
                (!sufficientBaseData || config.isStationary());
            
            if (!insufficientSpeedData) {
                // Only the first minSamples entries are checked. Any entry without a speed flag,
                // or marked slow, falls back to the stored bearing.
                for (int i = 0; i < minSamples; ++i) {
                    LocationFix locFix = (LocationFix)samples.get(i);
                    
                    if (!locFix.hasSpeedFlag() || locFix.isSlow()) {
                        insufficientSpeedData = true;
                        break;
                    }
                }
            }
        }

        double bearing;
        
        if (insufficientSpeedData) {
            LocationFix otherPrimary = history.takePrimary();
            
            if (otherPrimary == null || !otherPrimary.isBearingSet()) {
                return null;
            } else {
                bearing = otherPrimary.getBearing();
            }
        } else {
            List distances = new ArrayList(samples.size());
            
            for (int i = 0; i < samples.size(); ++i) {
                // Takes the bearing from the new fix to each history sample; samples for which
                // TileUtils.bearing gives null are dropped.
                Double distance = TileUtils.bearing(primary, ((Location)samples.get(i)));

                if (distance != null) {
                    distances.add(distance);
                }
            }

            if (distances.isEmpty()) {
                return null;
            }

            // Wraps the bearings into one range before they are converted to radians and their
            // variance is taken.
            TileUtils.wrapAll(distances, false);

            // convert to radians:
            for (int i = 0; i < distances.size(); ++i) {
                final double degToRad = Math.PI / 180.0;

                distances.set(i, ((Double)distances.get(i)).doubleValue() * degToRad);
            }

            // the wider the bearings are spread, the fewer samples are kept:
            double angularVariance = MathUtil.variance(distances);
            int samplesToKeep = Integer.MAX_VALUE;

            // A wider angular spread keeps fewer of the leading bearings for the median; for
            // example, a variance of 2.6 keeps 3 and a variance of 2.0 keeps up to 21.
            if (angularVariance > 2.8) {
                samplesToKeep = 2;
            } else if (angularVariance > 2.5) {
                samplesToKeep = 3;
            } else if (angularVariance > 2.3) {
                samplesToKeep = 5;
            } else {
                samplesToKeep = 21;
            }

            // Capped at the number of available bearings, so subList stays in range.
            samplesToKeep = Math.min(samplesToKeep, distances.size());
            final double radToDeg = 180.0 / Math.PI;
            // Converts the median of the kept bearings back to degrees and wraps it with
            // TileUtils.wrapLongitude.
            bearing = (double)
                (TileUtils.wrapLongitude
                 (radToDeg * MathUtil.median(distances.subList(0, samplesToKeep)),
                  false));
        }
        
        return bearing;
    }

    /**
     * Calculate the client location given the scanned and located APs.
     *
     * @param primary best known location, if available
     * @param scanned array of scanned APs, sorted by MAC address
     * @param located array of located APs, sorted by MAC address
     * @return the client location and a WPSReturnCode error code in case all went ok or
     * another error occurred.
     */
    public Pair calculateLocation
        (final LocationFix primary, final List scanned, final List located,
         Timestamp now, boolean duringBooster)
    {
        final boolean assertionsOff = _assertionsOff;
        
        if (!assertionsOff && primary != null && primary.getNAP() < 1) {
            throw new AssertionError();
        }

        // Both lists must be sorted by MAC, because matchApLocations merges them in one pass.
        if (!assertionsOff && !CollectionUtils.isSortedBy(scanned, MacAddressed.BY_MAC)) {
            throw new AssertionError();
        }

        if (!assertionsOff && !CollectionUtils.isSortedBy(located, MacAddressed.BY_MAC)) {
            throw new AssertionError();
        }

        List trustedAps;

        // determine trusted APs based on passed in locations:
        //
        {
            // Early exit when there are no scans:
            //
            if (scanned.isEmpty()) {
                logger.debug("no scanned aps to calculate location");
                // With no scan at all, the result is the no-Wi-Fi code rather than the generic
                // cannot-be-determined code.
                return Pair.of(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, null);
            }

            List matchedAps = matchApLocations(scanned, located);

            // Grouping runs before clustering, so each virtual AP counts once in the median, the
            // distance rings and the NAP.
            groupNearbyAps(matchedAps);
            
            trustedAps = matchedAps;
            
            // Again early exit.
            if (trustedAps.isEmpty()) {
                logger.debug("no located aps to calculate location");
                return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
            }
        }
        
        // Trims trustedAps in place and returns the center it used. That center may be null even
        // when APs remain, as in the one- and two-AP cases.
        WPSLocation cellLocation =
            clusterAps(primary, trustedAps, now, duringBooster);

        // if no access points are good enough, return error
        if (trustedAps.isEmpty()) {
            logger.debug("all aps removed during clustering");
            return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        // Require a minimum number of APs:
        if (trustedAps.size() < WpsConfig.getWpsMinNap()) {
            logger.debug("too few located aps (%d out of needed %d)",
                     trustedAps.size(), WpsConfig.getWpsMinNap());
            return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }

        // Averages only the surviving APs, and its NAP equals their count, which satisfies the NAP
        // > 0 precondition of estimateSpeed and estimateBearing.
        LocationFix answer = averageLocation(trustedAps, now, duringBooster);

        if (!assertionsOff && answer == null) {
            throw new AssertionError();
        }

        if (!assertionsOff && answer.getNAP() <= 0) {
            throw new AssertionError();
        }

        answer.setProvider("dravizo_wps");

        {
            // Generate the HPE from the spread of access points and their RSSIs:

            int hpe = computeHpe(trustedAps);

            answer.setHPE(hpe);
        }

        {
            // The fix is passed as the newest sample. A null result leaves speed unset rather than
            // set to zero.
            Double speed = estimateSpeed(answer);

            if (speed != null) {
                answer.setSpeed(speed);
            }
        }

        {
            Double bearing = estimateBearing(answer);

            if (bearing != null) {
                answer.setBearing(bearing);
            }
        }

        // information for diagnostics:
        if (cellLocation != null) {
            // cellLocation is null when no center was used, and then NCell stays unset.
            answer.setNCell(cellLocation.getNCell());
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.report(ReportJson.fixRequestReport(answer, "dravizo_internal"));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("raw WPS location: " + answer);
        }

        return Pair.of(WPSReturnCode.WPS_OK, answer);
    }
}
