package com.fenbetia.wps;

/**
 * Provides geofence settings per fence type.
 */
public interface GeoFenceProperties {

    /**
     * Every lookup is keyed by fence type, and the results are boxed values, not primitives.
     */
    Boolean isEnabled(WPSGeoFence.FenceType fenceType);

	Double getThreshold(WPSGeoFence.FenceType fenceType);

	Double getLimit(WPSGeoFence.FenceType fenceType);
}
