package com.fenbetia.wps;

/**
 * A circular geofence: centre, radius in meters, the crossing to report and the scan period.
 */
public class WPSGeoFence {
    /** the crossing or state to report */
    public enum Type {
        WPS_GEOFENCE_ENTER,
        WPS_GEOFENCE_LEAVE,
        WPS_GEOFENCE_INSIDE,
        WPS_GEOFENCE_OUTSIDE
    }

    /** Handle of an added fence, given back to removeGeoFence. */
    public abstract static class Handle implements java.io.Serializable {
        protected Handle() {}
    }

    private final double latitude;
    private final double longitude;
    private final int radius;
    private final Type type;
    private final long period;

    public WPSGeoFence(double latitude, double longitude, int radius, Type type, long period) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.type = type;
        this.period = period;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public int getRadius() { return radius; }
    public Type getType() { return type; }
    public long getPeriod() { return period; }

    @Override public String toString() {
        return latitude + ", " + longitude + ", " + radius + ", " + type + ", " + period;
    }
}
