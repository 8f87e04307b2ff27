/*
 * Describes one geofence either as a circle (latitude, longitude, radius) or as a WKT shape, with
 * the other form left null, plus a transition type. Identity is the requestId alone.
 */
package com.fenbetia.spi.geofence;

import java.util.Locale;

public class GeofenceRegion
{
    /** The identifier for the geofence. */
    public final String requestId;

    /** The region of the geofence. */
    public final String wkt;

    public final Double latitude;

    public final Double longitude;

    public final Integer radius;

    /**
     * GoogleGeofenceManager reads 2 as exit and any other value as enter.
     */
    public final int transitionType;

    public GeofenceRegion(final String requestId,
                          final double latitude,
                          final double longitude,
                          final int radius,
                          final int transitionType)
    {
        this.requestId = requestId;
        this.wkt = null;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionType = transitionType;
    }

    public GeofenceRegion(final String requestId,
                          final String wkt,
                          final int transitionType)
    {
        this.requestId = requestId;
        this.wkt = wkt;
        this.latitude = null;
        this.longitude = null;
        this.radius = null;
        this.transitionType = transitionType;
    }

    /**
     * Equality and hashing use only requestId, which must be non-null because both dereference it.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof GeofenceRegion)) return false;

        final GeofenceRegion that = (GeofenceRegion) o;
        return requestId.equals(that.requestId);
    }

    @Override
    public int hashCode()
    {
        return requestId.hashCode();
    }

    @Override
    public String toString()
    {
        // For a WKT region the null coordinates and radius print as null, for example "{a} null,
        // null nullm (1)".
        return String.format(Locale.US, "{%s} %.6f, %.6f %dm (%d)",
            requestId, latitude, longitude, radius, transitionType);
    }
}
