/*
 * Tracks which venue fences the device is inside by matching wifi scans against each fence's
 * access points. Accepted fences are indexed by venue. Adapter events reach onWifiEvent through
 * VenueScanCallback, and each new scan is posted as a VenueScanTask that runs processEnterScan and
 * then processScan on the scheduler. Entries are reported as soon as the tracker matches. Exits
 * use visibilityChecker and, when an exit timeout is configured, wait in pendingExits until the
 * fence has stayed out of sight that long. removeContext and replaceAll keep the venue index and
 * entered set in line with the monitored fences.
 */
package com.dravizo.context;

import com.fenbetia.util.CollectionUtils;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.spi.wifi.WifiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Monitors venue fences by their access points: a fence is entered when its aps
 * become visible in a wifi scan and exited when they are no longer seen.
 */
class VenueFenceMonitor extends AbstractFenceMonitor {
    private final Logger log = Logger.getLogger(getClass());

    final FenceStore owner;
    final WifiAdapter scanner;
    private final String namespace;
    /**
     * Matcher deciding entries in processEnterScan.
     */
    private final SetMerger tracker;
    /**
     * Matcher used by processScan only for fences already entered, to decide whether they are
     * still visible.
     */
    private final SetMerger visibilityChecker;

    // maps each venue to the set of fences that use it
    private final Map fenceVenues = new HashMap();
    /**
     * Fences currently entered. getContexts returns this set itself, not a copy.
     */
    private final Set triggeredFences = new HashSet();
    /**
     * Fences whose exit waits for the exit timeout, each mapped to the PendingExit that holds the
     * start time and the scheduled task.
     */
    private final Map pendingExits = new HashMap();

    VenueFenceMonitor(FenceStore owner, String namespace) throws WifiException {
        this.owner = owner;
        this.namespace = namespace;
        this.scanner = WifiAdapter.create(owner.holder);
        this.tracker = new ThresholdMatcher();
        this.visibilityChecker = new AnyMatchMatcher();
        this.scanner.attach(new VenueScanCallback(this));
    }

    /**
     * Maps fences to venues via getVenue; fences sharing a venue collapse into one entry.
     */
    private Set mapFences(Set set) {
        Set results = new HashSet();
        for (Iterator i = set.iterator(); i.hasNext();) {
            results.add(getVenue((FenceKey) i.next()));
        }
        return results;
    }

    /**
     * Creates the venue's set on first use; removeContext drops it again once it is empty.
     */
    private void indexFence(FenceKey fence, FenceInfo venue) {
        Set venueFences = (Set) fenceVenues.get(venue);
        if (venueFences == null) {
            venueFences = new HashSet();
            fenceVenues.put(venue, venueFences);
        }
        venueFences.add(fence);
    }

    /**
     * The fence leaves triggeredFences before the monitored check, so an unmonitored fence is
     * dropped without onContextUpdated being called. Diagnostics use 2 here and 1 on the enter path.
     */
    private void exitFence(FenceKey enterFence, Timestamp timestamp, long now) {
        FenceKey fence = (FenceKey) enterFence;
        // An exit for a fence that was not entered is only logged.
        boolean result = triggeredFences.remove(fence);
        if (!result) {
            log.error("triggering exit for the fence that is not entered: " + fence);
            return;
        }
        if (!fences.contains(fence)) {
            log.error("triggering exit for the fence that is not being monitored: " + fence);
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(GeofenceMessages.createTransitionMessage("dravizo-venue-lock", venueTag(fence),
                            2, now, null));
        }
        // Exits are reported through onContextUpdated with an empty map; entries go through
        // onContextAdded with the matched aps.
        listener.onContextUpdated(fence, timestamp, ContextUtils.emptyMap);
    }

    private void checkPendingExits(Timestamp timestamp, long now, Set visibleFences) {
        if (log.isDebugEnabled()) {
            log.debug("fences with pending EXIT: " + pendingExits);
        }

        // Removal through the iterator lets entries be dropped during the loop; exitFence only
        // touches triggeredFences, so this map is not changed behind the iterator.
        for (Iterator i = pendingExits.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            FenceKey fence = (FenceKey) entry.getKey();
            PendingExit runnable = (PendingExit) entry.getValue();
            // fence still has visible aps, remove it from pending exits list
            if (visibleFences.contains(fence)) {
                runnable.cancel();
                i.remove();
                continue;
            }

            // With an exit timeout of 30000 ms, a wait started 12000 ms ago stays pending, while
            // one started 31000 ms ago is cancelled, removed and exited.
            long elapsedTime = runnable.timestamp.elapsed();
            long threshold = ConfigDefaults.getVenueLockExitTimeout(getEvent(fence).getParsedParams());

            if (log.isDebugEnabled()) {
                log.debug("elapsed %dms out of %dms for %s", elapsedTime, threshold, fence);
            }

            if (elapsedTime >= threshold) {
                runnable.cancel();
                i.remove();

                if (log.isDebugEnabled()) {
                    log.debug("triggering EXIT for " + fence);
                }
                exitFence(fence, timestamp, now);
            }
        }

    }

    void processEnterScan(List scanResult) {
        // Matches every indexed venue against the scan, then expands the matched venues to all
        // fences that share them.
        Set venueFences = tracker.merge(fenceVenues.keySet(), scanResult);
        Map m = fencesByAp(venueFences);
        // Removing through keySet also drops the entries from m, so only newly entered fences are
        // reported and added.
        m.keySet().removeAll(triggeredFences);
        triggeredFences.addAll(m.keySet());

        // One clock reading and one Timestamp are shared by all entries from this scan.
        long now = System.currentTimeMillis();
        Timestamp timestamp = Timestamp.obtain();

        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            FenceKey fence = (FenceKey) entry.getKey();
            ListBackedContext result = (ListBackedContext) entry.getValue();
            // Each indexed fence is expected to be monitored, since shouldAccept and removeContext
            // keep fenceVenues in line with fences; a mismatch is an error.
            if (!fences.contains(fence)) {
                throw new IllegalStateException("locked to a fence that is not monitored: " + fence);
            }

            if (log.isDebugEnabled()) {
                log.debug("triggering enter for %s with %s", fence, result.contexts);
            }

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(GeofenceMessages.createTransitionMessage("dravizo-venue-lock", venueTag(fence),
                        1, now, null));
            }

            Map data = new HashMap();
            // The aps entry lists the matched records in describeScan's [cell:channel,...] form.
            data.put("aps", describeScan(result.contexts));
            listener.onContextAdded(fence, timestamp, data);
        }

        if (log.isDebugEnabled()) {
            Set notLockedFences = new HashSet(fences);
            notLockedFences.removeAll(triggeredFences);
            Collection ids = new LinkedList();
            for (Iterator i = notLockedFences.iterator(); i.hasNext();) {
                FenceKey fence = (FenceKey) i.next();
                ids.add(Long.toString(fence.fenceId));
            }
            log.debug("non-triggered fences: " + CollectionUtils.join(ids, ","));
        }
    }

    /**
     * Maps each fence of a matched venue to the matched entry, which is used as the key into
     * fenceVenues; a fence listed under two matched venues keeps whichever is iterated last.
     */
    private Map fencesByAp(Set set) {
        Map m = new HashMap();
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            ListBackedContext context = (ListBackedContext) iter.next();
            Set venueFences = (Set) fenceVenues.get(context);
            for (Iterator iter2 = venueFences.iterator(); iter2.hasNext();) {
                m.put(iter2.next(), context);
            }
        }
        return m;
    }

    final void onWifiEvent() {
        log.debug("got wifi event");

        List scanResults = new ArrayList();
        // Events without a finished scan are ignored; only fresh results are queued.
        if (!scanner.pollScan(scanResults)) {
            log.debug("no new scan completed, ignoring");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("got new scan: " + scanResults);
        }

        // Processing moves onto the scheduler, where processEnterScan and processScan run in that
        // order.
        owner.scheduler.postNamed("singalOnScanReceived", new VenueScanTask(this, scanResults));
    }

    void processScan(List scanResult) {
        long now = System.currentTimeMillis();
        Timestamp timestamp = Timestamp.obtain();
        // Only venues of fences already entered, including those entered by processEnterScan from
        // this same scan, are checked for visibility.
        Set venues = mapFences(triggeredFences);
        Set venueFences = visibilityChecker.merge(venues, scanResult);
        Map fencesMap = fencesByAp(venueFences);

        if (log.isDebugEnabled()) {
            log.debug("visible fences: " + fencesMap);
        }

        // Pending exits are settled first: fences seen again leave pendingExits, and expired ones
        // are exited and leave triggeredFences before exited is built below.
        checkPendingExits(timestamp, now, fencesMap.keySet());

        // Starts from the entered fences; the two removals below leave only fences that have just
        // dropped out of sight.
        Set exited = new HashSet(triggeredFences);
        // remove all visible fences
        exited.removeAll(fencesMap.keySet());
        // remove all fences that are scheduled to be exited (e.g. waiting for confirmation)
        exited.removeAll(pendingExits.keySet());

        for (Iterator i = exited.iterator(); i.hasNext();) {
            FenceKey fence = (FenceKey) i.next();
            // An exit timeout of 0 or less exits at once; 20000 parks the fence in pendingExits
            // until a later scan finds it still unseen 20000 ms after this timestamp.
            long delay = ConfigDefaults.getVenueLockExitTimeout(getEvent(fence).getParsedParams());

            if (delay <= 0) {
                if (log.isDebugEnabled()) {
                    log.debug("triggering EXIT immediately for " + fence);
                }
                exitFence(fence, timestamp, now);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("waiting for %dms to confirm EXIT for %s", delay, fence);
                }
                pendingExits.put(fence, new PendingExit(this, timestamp, fence));
            }
        }

    }

    /**
     * Formats each record as cell:channel with US digits, so two records become e.g. [a:6,b:11].
     */
    private static String describeScan(List scanResult) {
        List descriptions = new LinkedList();
        for (Iterator i = scanResult.iterator(); i.hasNext();) {
            AccessPointRecord ap = (AccessPointRecord) i.next();
            descriptions.add(String.format(Locale.US, "%s:%d", ap.getCell(), ap.getChannel()));
        }
        return String.format("[%s]", CollectionUtils.join(descriptions, ","));
    }

    private static FenceInfo release(FenceKey fence) {
        // Builds a FenceInfo from the fence id alone, which removeContext uses as the fenceVenues
        // key.
        return new FenceInfo(fence.fenceId, null, null);
    }

    private String venueTag(FenceKey fence) {
        return GeoFenceFactory.fenceId("venue", namespace, fence);
    }

    @Override
    public Set getContexts() {
        return triggeredFences;
    }

    /**
     * Unmonitored fences are ignored. Removing the last fence makes the scanner.close() call.
     */
    @Override
    public void removeContext(FenceKey fence) {
        if (!fences.contains(fence)) {
            // fence is not monitored
            return;
        }
        // super.removeContext runs first, so fences is already updated when its emptiness decides
        // whether the adapter closes.
        super.removeContext(fence);

        if (log.isDebugEnabled()) {
            log.debug("cancelling fence " + fence);
        }

        FenceInfo venue = release(fence);
        Set venueFences = (Set) fenceVenues.get(venue);
        // Dropping the emptied set removes the venue from the matching done by processEnterScan.
        venueFences.remove(fence);
        if (venueFences.isEmpty()) {
            fenceVenues.remove(venue);
        }

        // Removed without reporting an exit.
        triggeredFences.remove(fence);
        // Cancelled on removal, so a posted timeout task does not run for this fence.
        PendingExit pending = (PendingExit) pendingExits.remove(fence);
        if (pending != null) {
            pending.cancel();
        }

        if (fences.isEmpty()) {
            scanner.close();
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(GeofenceMessages.createRemoveMessage("dravizo-venue-lock", venueTag(fence)));
        }

    }

    @Override
    public void replaceAll(Set newFences, Set lockedFences, Map timestamps, Map fenceEvents) {
        super.replaceAll(newFences, lockedFences, timestamps, fenceEvents);

        if (log.isDebugEnabled()) {
            for (Iterator i = newFences.iterator(); i.hasNext();) {
                FenceKey fence = (FenceKey) i.next();
                log.debug("resuming %s fence %s", lockedFences.contains(fence) ? "triggered" : "not triggered", fence);
            }
        }

        // Restored entries join triggeredFences without onContextAdded, and the set is added to,
        // not cleared.
        triggeredFences.addAll(lockedFences);
        for (Iterator i = newFences.iterator(); i.hasNext();) {
            FenceKey fence = (FenceKey) i.next();
            // Each fence is indexed under the venue getVenue returns for it.
            indexFence(fence, getVenue(fence));
        }

    }

    @Override
    public boolean shouldAccept(FenceKey fence, FenceInfo venue, FilterConfig config) {
        super.shouldAccept(fence, venue, config);

        // Only fences with event type 1 and at least one ap are accepted; all others fall through,
        // are removed from fences and rejected.
        if (config.eventType != 1) {
            if (log.isDebugEnabled()) {
                log.debug("skipping non-inside fence: " + fence.fenceId);
            }
        } else if (!venue.aps.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("setting signal fence [%s], aps: %s", fence, venue.aps);
            }

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(GeofenceMessages.createApMessage("dravizo-venue-lock", venueTag(fence), venue.aps));
            }

            // The adapter is started by the first accepted fence that finds it disabled;
            // removeContext closes it once fences is empty.
            if (!scanner.isEnabled()) {
                log.debug("opening wifi adapter");
                scanner.start();
            }

            indexFence(fence, venue);

            return true;
        } else if (log.isDebugEnabled()) {
            log.debug("skipping fence with no aps: " + fence.fenceId);
        }

        fences.remove(fence);
        return false;
    }

    @Override
    public boolean isTracked(FenceKey fence) {
        // Tracked means entered, not merely monitored.
        return triggeredFences.contains(fence);
    }

}
