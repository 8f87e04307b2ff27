/*
 * Orders trackers by the owning manager's fencePeriod, letting getScanTime pick the shortest
 * polling period; objects that are not trackers fail the cast.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.util.KeyComparator;

class ScanTimeComparator extends KeyComparator {
    final GeoFenceManager manager;

    ScanTimeComparator(GeoFenceManager ownerInstance) {
        manager = ownerInstance;
    }

    public Long scanTime(GeoFenceTracker fence) {
        return manager.fencePeriod(fence);
    }

    @Override
    public Comparable keyOf(Object histogram) {
        return scanTime((GeoFenceTracker) histogram);
    }
}
