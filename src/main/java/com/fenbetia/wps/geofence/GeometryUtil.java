/*
 * Spherical geometry helpers built on the S2 library that convert between angles on the unit
 * sphere and meters on a sphere of radius 6367000 m. PolygonGeometry uses createCircle for the
 * square around a fix, areaSquareMeters for overlap ratios, and angularDistance and getCenter for
 * distances and centers. toCenterAndRadius and toWktPolygon turn shapes into circle or WKT form.
 */
package com.fenbetia.wps.geofence;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Loop;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;

import java.util.Arrays;

public class GeometryUtil {
    private static final int EARTH_RADIUS_FUDGE = 0;
    private static final int EARTH_RADIUS_IN_METERS = 6367000 + EARTH_RADIUS_FUDGE;
    /**
     * S2 areas are in steradians, so multiplying by R squared gives square meters.
     */
    private static final double SQUARE_METERS_PER_STERADIAN = Math.pow(
            EARTH_RADIUS_IN_METERS, 2);

    /**
     * Returns meters, not an angle: the smallest loop distance in radians times the radius, so
     * 0.001 rad gives 6367 m.
     */
    public static double angularDistance(S2Point point, S2Polygon polygon) {
        return minDistance(point, polygon).radians() * EARTH_RADIUS_IN_METERS;
    }

    public static double areaSquareMeters(S2Polygon p) {
        return p.getArea() * SQUARE_METERS_PER_STERADIAN;
    }

    public static S2Polygon createCircle(double lat, double lng, double radius) {
        return createCircleAt(S2LatLng.fromDegrees(lat, lng), radius);
    }

    /**
     * Despite the name, builds a four-vertex lat/lng rectangle centered on center, about 2*size
     * across in each direction. The latitude span is 2*size/R, and the longitude span is widened
     * by 1/cos(latitude) so the east-west extent in meters matches. For size 6367 m at 60 degrees
     * latitude, ang is 0.001 rad, giving spans of 0.002 rad and about 0.004 rad.
     */
    public static S2Polygon createCircleAt(S2LatLng center, double size) {
        final double ang = size / EARTH_RADIUS_IN_METERS;
        final S2LatLng s =
                S2LatLng.fromRadians(
                        2 * ang,
                        2 * Math.asin(Math.sin(ang) / Math.cos(center.latRadians())));

        final S2LatLngRect rect = S2LatLngRect.fromCenterSize(center, s);

        final S2LatLng ll = rect.lo();
        final S2LatLng tr = rect.hi();
        final S2LatLng lr = S2LatLng.fromRadians(ll.latRadians(), tr.lngRadians());
        final S2LatLng tl = S2LatLng.fromRadians(tr.latRadians(), ll.lngRadians());

        // The corners go counter-clockwise, which S2 requires for the loop to enclose the small
        // rectangle rather than the rest of the sphere.
        final S2Loop loop = new S2Loop(Arrays.asList(
                ll.toPoint(), lr.toPoint(), tr.toPoint(), tl.toPoint()));

        return new S2Polygon(loop);
    }

    /**
     Approximates the polygon by a square of equal area around the center
     of its bounding rectangle and returns that center and a radius
     (half the side length, using at least minRadius as side) in meters.
     Returns null if the area exceeds the square of the larger bound.
     */
    public static Pair<Location, Double> toCenterAndRadius(S2Polygon p,
                                                           double minRadius,
                                                           double maxRadius) {
        final double area = areaSquareMeters(p);
        if (area > Math.pow(Math.max(maxRadius, minRadius), 2)) {
            return null;
        }
        // Example: area 10000 m2 with minRadius 50 gives side 100 and radius 50, and with
        // minRadius 300 the radius is 150. With maxRadius 80 and minRadius 50 the limit of 6400 is
        // exceeded, so null is returned.
        final double radius = Math.max(Math.sqrt(area), minRadius) / 2;

        return Pair.of(getCenter(p), radius);
    }

    /**
     * Returns a WKT "POLYGON((" representation of the rectangle.
     */
    public static String toWktPolygon(S2LatLngRect rect) {
        // Reads the corners in reverse of getVertex's counter-clockwise order, so the ring runs
        // clockwise. Longitude is written before latitude, and the first corner is repeated to
        // close the ring.
        final S2LatLng v0 = rect.getVertex(3);
        final S2LatLng v1 = rect.getVertex(2);
        final S2LatLng v2 = rect.getVertex(1);
        final S2LatLng v3 = rect.getVertex(0);
        return
                "POLYGON((" +
                    v0.lngDegrees() + " " + v0.latDegrees() + "," +
                    v1.lngDegrees() + " " + v1.latDegrees() + "," +
                    v2.lngDegrees() + " " + v2.latDegrees() + "," +
                    v3.lngDegrees() + " " + v3.latDegrees() + "," +
                    v0.lngDegrees() + " " + v0.latDegrees() +
                ")" +
                ")";
    }

    private static S1Angle minDistance(S2Point point, S2Polygon polygon) {
        // Starts at pi radians, the farthest any point can be on the sphere, so a polygon with no
        // loops yields pi times the radius.
        S1Angle minDist = S1Angle.radians(Math.PI);
        for (int i = 0; i < polygon.numLoops(); i++) {
            minDist = S1Angle.min(minDist, polygon.loop(i).getDistance(point));
        }
        return minDist;
    }

    /**
     * Returns the center of the bounding rectangle, which differs from the area centroid for
     * irregular shapes.
     */
    public static Location getCenter(S2Polygon polygon) {
        final S2LatLngRect rect = polygon.getRectBound();
        final S2LatLng center = rect.getCenter();
        return new Location(center.latDegrees(), center.lngDegrees());
    }

}
