/*
 * Immutable outcome of testing one fix against a fence shape.
 */
package com.fenbetia.wps.geofence;

/**
 * Status of a Geofence
 */
public class GeoFenceResult {
    public final GeoFenceState state;
    /**
     * Distance in meters from the fix to the shape, as PolygonGeometry computes it.
     */
    public final Double distance;
    /**
     * Null when the shape skipped the overlap computation.
     */
    public final Double ratio;
    public final Double threshold;
    /**
     * PolygonGeometry stores the intersection polygon here; the four-argument constructor leaves
     * it null.
     */
    public final Object payload;

    GeoFenceResult(GeoFenceState state,
                   Double distance,
                   Double ratio,
                   Double threshold) {
        this(state, distance, ratio, threshold, null);
    }

    GeoFenceResult(GeoFenceState state,
                   Double distance,
                   Double ratio,
                   Double threshold,
                   Object payload) {
        this.state = state;
        this.distance = distance;
        this.ratio = ratio;
        this.threshold = threshold;
        this.payload = payload;
    }
}
