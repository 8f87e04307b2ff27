/*
 * Accepts triggered trackers; GeoFenceManager negates it to keep the fences that can still fire.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.util.Filter;

class TriggeredPredicate implements Filter {
    public boolean isTriggered(GeoFenceTracker fence) {
        return fence.isTriggered();
    }

    @Override
    public boolean accept(Object fence) {
        return isTriggered((GeoFenceTracker) fence);
    }
}
