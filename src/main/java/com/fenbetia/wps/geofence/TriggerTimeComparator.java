/*
 * Orders trackers by the pair of millis-to-reach and fencePeriod, in the order ComparablePair
 * defines; getNextTriggerFence uses it to choose the next fence. Needs a positive user period.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.KeyComparator;

class TriggerTimeComparator extends KeyComparator {
    final GeoFenceManager manager;

    TriggerTimeComparator(GeoFenceManager ownerInstance) {
        manager = ownerInstance;
    }

    public ComparablePair triggerAndScanKey(GeoFenceTracker fence) {
        return ComparablePair.of(fence.getMillisToReach(), manager.fencePeriod(fence));
    }

    @Override
    public Comparable keyOf(Object histogram) {
        return triggerAndScanKey((GeoFenceTracker) histogram);
    }
}
