/*
 * Decides whether a location fix lies inside a circular geofence. evaluate takes the great-circle
 * distance from the centre, subtracts the radius and compares the result with the fix's effective
 * error. It decides directly when the error circle lies wholly on one side of the boundary.
 * Otherwise it compares an approximate area overlap with a tolerance chosen by fix quality.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

import static com.fenbetia.util.TileUtils.greatCircleDistance;
import static com.fenbetia.wps.geofence.GeoFenceHelper.getEffectiveHpe;
import static com.fenbetia.wps.geofence.GeoFenceState.INSIDE;
import static com.fenbetia.wps.geofence.GeoFenceState.OUTSIDE;
import static com.fenbetia.wps.geofence.GeoFenceState.UNKNOWN;

class CircleGeometry implements GeoFenceGeometry {

    /**
     * Overlap thresholds: tightError is used for high-quality fixes and looseError for the rest; a
     * negative value turns off the overlap test.
     */
    private final double tightError, looseError;
    private final Location location;
    private final double radius;

    CircleGeometry(double latitude, double longitude, double radius, double tightError, double looseError) {
        this(new Location(latitude, longitude), radius, tightError, looseError);
    }
    
    CircleGeometry(Location location, double radius, double tightError, double looseError) {
        this.location = location;
        this.radius = radius;
        this.tightError = tightError;
        this.looseError = looseError;
    }
    
    /**
     * Approximate overlap between fix and geofence by area.
     */
    private static double overlapFraction(double distance, double fenceRadius, int fixRadius) {
        // Guards against dividing by zero when the fix has no error radius.
        if (fixRadius == 0) return 1;
        else {
            double d = distance;
            double r1 = fixRadius;
            double r2 = fenceRadius;

            // Approximates the overlap as a rectangle of width d1 and depth h1 inside the 2r1
            // square around the fix. For example, with r1 = 50, r2 = 100 and d = 120: d1 = 100, h1
            // = 30, and the fraction is 3000 / 10000 = 0.3.
            double d1 = Math.min(2.*r2, 2.*r1);
            double h1 = Math.min(r1 + r2 - d, d1);
            return h1 * d1 / (4. * r1 * r1);
        }
    }
    
    private double selectTolerance(LocationFix fix) {
        return fix.isHighQuality() ? tightError : looseError;
    }

    @Override
    public Pair<Location, Double> getCenterAndRadius() {
        return Pair.of(location, radius);
    }
    
    @Override
    public GeoFenceResult evaluate(LocationFix fix) {
        final double distance = greatCircleDistance(location.getLatitude(), location.getLongitude(), fix.getLatitude(), fix.getLongitude());
        // NB: negative distance means inside
        final double d = distance - radius;
        final int hpe = getEffectiveHpe(fix);
        final double tolerance = selectTolerance(fix);
        // If the whole error circle is outside, the ratio is 0; if the whole circle is inside, the
        // ratio is 1.
        if (d >= hpe) return new GeoFenceResult(OUTSIDE, d, 0., tolerance);
        else if (d <= -hpe) return new GeoFenceResult(INSIDE, d, 1., tolerance);
        else if (tolerance < 0) return new GeoFenceResult(d <= 0. ? INSIDE : UNKNOWN, d, null, tolerance);
        else {
            double overlap = overlapFraction(distance, radius, hpe);
            return new GeoFenceResult(overlap >= tolerance ? INSIDE : UNKNOWN, d, overlap, tolerance);
        }
    }
}
