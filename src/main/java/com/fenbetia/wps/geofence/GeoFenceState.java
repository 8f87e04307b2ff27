package com.fenbetia.wps.geofence;

/**
 * Position of a location relative to a geofence.
 */
public enum GeoFenceState {
    /**
     * Used when a fix near the boundary cannot be placed confidently inside.
     */
    UNKNOWN,
    INSIDE,
    OUTSIDE,
}
