/*
 * Keeps an in-memory registry of fence keys together with the venue info and filter config those
 * keys point to, which subclasses read through getEvent and getVenue. A single listener must be
 * set before any fence is added. shouldAccept registers fences one at a time. replaceAll
 * bulk-loads them, but only while the registry is still empty. removeContext drops one fence and
 * then prunes the venue and event entries that no remaining fence still uses. Events are keyed by
 * a (campaign, event) pair and venues by fenceId.
 */
package com.dravizo.context;

import com.fenbetia.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class AbstractFenceMonitor implements ContextStore {
    protected ContextListener listener = null;
    /**
     * Holds FenceKey objects; the two maps hold FenceInfo by fenceId and FilterConfig by
     * (campaign, event) pair, and can be shared by several fences.
     */
    protected Set fences = new HashSet();
    private Map venuesById = new HashMap();
    private Map eventsByKey = new HashMap();

    @Override
    public void addListener(ContextListener listener) {
        // A second call throws even when it passes the same listener again.
        if (this.listener != null) {
            throw new IllegalStateException("listener can only be set once");
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void removeContext(FenceKey context) {
        // The fence must leave the set before release scans it; otherwise the removed key would
        // match itself and nothing would ever be pruned.
        fences.remove(context);
        release(context);
    }

    @Override
    public void updateContext(FenceKey key, Map context) {
        // do nothing
    }

    @Override
    public void replaceAll(Set toAdd, Set toRemove, Map venuesById, Map eventsByKey) {
        // The checks run in this order, so null maps are reported before a missing listener, and
        // any fence already added through shouldAccept makes this throw.
        if (venuesById == null || eventsByKey == null) {
            throw new IllegalArgumentException("venues and events must not be null");
        } else if (listener == null) {
            throw new IllegalStateException("listener required to be set before resuming monitoring");
        } else if (!this.fences.isEmpty()) {
            throw new IllegalStateException("resume should be called before any fence is set");
        } else {
            fences.addAll(toAdd);
            this.venuesById.putAll(venuesById);
            this.eventsByKey.putAll(eventsByKey);
        }
    }

    @Override
    public boolean shouldAccept(FenceKey context, FenceInfo info, FilterConfig event) {
        if (listener == null) {
            throw new IllegalStateException("listener required to be set before setting fences");
        } else {
            // A duplicate key leaves the set unchanged but still overwrites the stored event and
            // venue with the newest values; the result is always true.
            fences.add(context);
            eventsByKey.put(Pair.of(context.campaign, context.event), event);
            venuesById.put(context.fenceId, info);
            return true;
        }
    }

    /**
     * Returns null when no fence with this campaign and event was registered.
     */
    protected FilterConfig getEvent(FenceKey fenceKey) {
        return (FilterConfig)eventsByKey.get(Pair.of(fenceKey.campaign, fenceKey.event));
    }

    protected FenceInfo getVenue(FenceKey fenceKey) {
        return (FenceInfo)venuesById.get(fenceKey.fenceId);
    }

    // drops the venue and event entries no remaining fence refers to
    private void release(FenceKey context) {
        boolean haveMatchingFenceId = false;
        boolean haveMatchingEventAndCampaign = false;
        // The scan stops once both matches are found. Example: removing (A, e1, id 7) while (A,
        // e1, id 9) remains keeps the A/e1 event but drops venue 7.
        for (Iterator i = fences.iterator(); i.hasNext();) {
            FenceKey fenceKey = (FenceKey) i.next();
            if (fenceKey.fenceId == context.fenceId) {
                haveMatchingFenceId = true;
            }
            if (fenceKey.campaign.equals(context.campaign) && fenceKey.event == context.event) {
                haveMatchingEventAndCampaign = true;
            }
            if (haveMatchingEventAndCampaign && haveMatchingFenceId) break;
        }
        if (!haveMatchingFenceId) venuesById.remove(context.fenceId);
        if (!haveMatchingEventAndCampaign) eventsByKey.remove(Pair.of(context.campaign, context.event));
    }
}
