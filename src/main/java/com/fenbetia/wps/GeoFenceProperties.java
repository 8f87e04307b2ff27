package com.fenbetia.wps;

/**
 * Provides geofence settings per fence type.
 */
public interface GeoFenceProperties {

    /**
     * Every lookup is keyed by fence type, and the results are boxed values, not primitives.
     */
    Boolean isEnabled(WPSGeoFence.Handle fenceType);

	Double getThreshold(WPSGeoFence.Handle fenceType);

	Double getLimit(WPSGeoFence.Handle fenceType);
}
