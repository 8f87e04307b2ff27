/*
 * Exposes a tracker's last evaluation through GeoFenceProperties. getLimit gives the distance,
 * getThreshold gives the overlap ratio rather than the threshold field, and isEnabled reports
 * whether the state is INSIDE.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.wps.GeoFenceProperties;
import com.fenbetia.wps.WPSGeoFence;

public class GeoFenceValues implements GeoFenceProperties {
    private GeoFenceResult getResult(WPSGeoFence.Handle handle) {
        GeoFenceTracker tracker = toHandle(handle);
        return tracker == null ? null : tracker.getStatus();
    }

    /**
     * Handles that are not GeoFenceTracker instances, null included, map to null, so every getter
     * then returns null.
     */
    private GeoFenceTracker toHandle(WPSGeoFence.Handle handle) {
        return !(handle instanceof GeoFenceTracker) ? null : (GeoFenceTracker) handle;
    }

    @Override
    public Double getLimit(WPSGeoFence.Handle handle) {
        GeoFenceResult result = getResult(handle);
        return result == null ? null : result.distance;
    }

    @Override
    public Double getThreshold(WPSGeoFence.Handle handle) {
        GeoFenceResult result = getResult(handle);
        return result == null ? null : result.ratio;
    }

    @Override
    public Boolean isEnabled(WPSGeoFence.Handle handle) {
        GeoFenceResult result = getResult(handle);
        return result == null ? null : result.state == GeoFenceState.INSIDE;
    }
}
