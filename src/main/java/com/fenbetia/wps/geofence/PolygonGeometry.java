/*
 * Evaluates a fix against a polygon fence using the fix's distance to the polygon and how much of
 * the fix's uncertainty square overlaps the polygon. A fix farther than its effective HPE from the
 * polygon is decided by containment alone. A nearer fix gets an overlap ratio, compared with a
 * threshold chosen by fix quality. Near the polygon the result is INSIDE or UNKNOWN, never
 * OUTSIDE.
 */
package com.fenbetia.wps.geofence;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

class PolygonGeometry implements GeoFenceGeometry {
    final private double innerThreshold;
    final private double outerThreshold;

    final private S2Polygon polygon;

    PolygonGeometry(S2Polygon polygon, double innerThreshold, double outerThreshold) {
        this.polygon = polygon;
        this.innerThreshold = innerThreshold;
        this.outerThreshold = outerThreshold;
    }

    /**
     * Returns the ratio of intersection area to square area, plus the intersection itself. HPE 100
     * gives a square of about 40000 m2, so an overlap of 30000 m2 gives 0.75.
     */
    private Pair<Double, S2Polygon> computeIntersection(LocationFix loc, int effectiveHPE) {
        S2Polygon locPoly = GeometryUtil.createCircle(
                loc.getLatitude(), loc.getLongitude(), effectiveHPE);
        S2Polygon intersection = new S2Polygon();
        intersection.initToIntersection(locPoly, polygon);

        return Pair.of(GeometryUtil.areaSquareMeters(intersection) /
                               GeometryUtil.areaSquareMeters(locPoly),
                intersection);
    }

    /**
     * High-quality fixes use innerThreshold; all others use outerThreshold.
     */
    private double getThreshold(LocationFix loc) {
        return loc.isHighQuality() ? innerThreshold : outerThreshold;
    }

    /**
     * The radius is the distance in meters from the bounding-rectangle center to the polygon, as
     * angularDistance reports it.
     */
    @Override
    public Pair<Location, Double> getCenterAndRadius() {
        final Location center = GeometryUtil.getCenter(polygon);
        final S2LatLng c = S2LatLng.fromDegrees(center.getLatitude(), center.getLongitude());

        final double distance = GeometryUtil.angularDistance(c.toPoint(), polygon);
        return Pair.of(center, distance);
    }

    @Override
    public GeoFenceResult evaluate(LocationFix loc) {
        final S2LatLng latLng = S2LatLng.fromDegrees(loc.getLatitude(), loc.getLongitude());
        final S2Point point = latLng.toPoint();

        final double dist = GeometryUtil.angularDistance(point, polygon);

        final int effectivePHE = GeoFenceHelper.getEffectiveHpe(loc);
        final double threshold = getThreshold(loc);

        // Farther than the effective HPE, containment alone decides, with ratio 1.0 inside and 0.0
        // outside.
        if (dist > effectivePHE) {
            if (polygon.contains(point)) {
                return new GeoFenceResult(GeoFenceState.INSIDE, dist, 1.0, threshold);
            } else {
                return new GeoFenceResult(GeoFenceState.OUTSIDE, dist, 0.0, threshold);
            }
        }

        // A negative threshold skips the area computation: containment gives INSIDE, anything else
        // gives UNKNOWN, and the ratio stays null.
        if (threshold < 0.0) {
            final GeoFenceState state = (polygon.contains(point)) ?
                                        GeoFenceState.INSIDE : GeoFenceState.UNKNOWN;
            return new GeoFenceResult(state, dist, null, threshold);
        }

        final Pair<Double, S2Polygon> p = computeIntersection(loc, effectivePHE);
        final double ratio = p.first;
        // Example: ratio 0.75 with threshold 0.7 gives INSIDE, and with threshold 0.8 gives
        // UNKNOWN.
        final GeoFenceState state = (ratio >= threshold) ?
                                       GeoFenceState.INSIDE : GeoFenceState.UNKNOWN;
        return new GeoFenceResult(state, dist, p.first, threshold, p.second);
    }
}
