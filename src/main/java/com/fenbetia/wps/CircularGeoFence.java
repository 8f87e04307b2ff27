package com.fenbetia.wps;

import com.fenbetia.wps.geofence.GeoFenceHelper;

/**
 * Keeps its centre, radius and name here; the base class receives a zero position and span.
 */
public class CircularGeoFence extends SpannedGeoFence {
    private final double latitude;
    private final double longitude;
    private final double radius; // single radius

    private final String name;

    public CircularGeoFence(String name, WPSGeoFence.Type transition, long ttlSeconds,
            double latitude, double longitude, double circularAdequateThreshold,
            double circularNonAdequateThreshold, double wktMinSize, double radius,
            String requesterName) {
        // the base class gets a zero position and span; this class keeps its own
        super(
                0.0,
                0.0,
                0,
                transition,
                ttlSeconds,
                circularAdequateThreshold,
                circularNonAdequateThreshold,
                wktMinSize,
                requesterName);
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.name = name;
    }

    public CircularGeoFence(String name, WPSGeoFence.Type transition, long ttlSeconds, String requesterName) {
        // the configured geofence settings take the place of every numeric argument
        this(name, transition, ttlSeconds,
                GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdWktAdequate()),
                GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdWktNonAdequate()),
                GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdAdequate()),
                GeoFenceHelper.normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdNonAdequate()),
                WpsConfig.getGeofenceWktMinSize(),
                WpsConfig.getGeofenceWktSimpleMaxSize(),
                requesterName);
    }

    /**
     * This returns this class's own latitude, not the zero the base class was given; the same
     * holds for the longitude and radius getters.
     */
    public double getLatitude2() {
        return this.latitude;
    }

    public double getLongitude2() {
        return this.longitude;
    }

    public double getRadius2() {
        return this.radius;
    }

    public String getName() {
        return this.name;
    }

    /** the circularAdequateThreshold the base class holds as its latitude span */
    public double getTightError() {
        return getSpanLatitude();
    }

    /** the circularNonAdequateThreshold the base class holds as its longitude span */
    public double getLooseError() {
        return getSpanLongitude();
    }

    /** the wktMinSize the base class holds as its altitude */
    public double getTolerance() {
        return getAltitude();
    }

    @Override
    public String toString() {
        // This is built only from base-class accessors, so the name, centre and radius never
        // appear in the text.
        return "" + this.getLabel() + ", " + getType() + ", " + getPeriod();
    }

}
