/*
 * Static helpers for the context code: reading the current Wi-Fi access point through a
 * short-lived WifiAdapter, converting between Date, epoch seconds and Timestamp, checking location
 * fix freshness, building small maps and sets, parsing optional numbers from string maps, and
 * measuring WKT polygons with the S2 library. The geometry helpers parse WKT with WktParser and
 * return null or -1 instead of throwing when parsing fails.
 */
package com.dravizo.context;

import com.google.common.geometry.S1Angle;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.google.common.geometry.S2Point;
import com.google.common.geometry.S2Polygon;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.spi.wifi.WifiException;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.geofence.WktParser;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class ContextUtils {
    /**
     * Collections.emptyMap is immutable, so put on this shared map throws
     * UnsupportedOperationException.
     */
    public static final Map emptyMap = Collections.emptyMap();

    /**
     * Returns null if any WifiException occurs. Once an adapter was created, its close() runs on
     * every path, including after start() or getCurrentAp() throws.
     */
    public static AccessPointRecord fetchResult(ContextSource source) {
        WifiAdapter adapter = null;

        AccessPointRecord record;
        try {
            adapter = WifiAdapter.create(source);
            adapter.start();
            record = adapter.getCurrentAp();
        } catch (WifiException e) {
            return null;
        } finally {
            if (adapter != null) {
                adapter.close();
            }

        }

        return record;
    }

    public static Timestamp timestampAgo(long seconds) {
        // Subtracts seconds * 1000 from the current epoch milliseconds; e.g. 90 gives the instant
        // 90000 ms before now.
        return com.fenbetia.spi.Timestamp.before((new Date()).getTime() - 1000l * seconds);
    }

    public static boolean isFixWithinAge(LocationFix fix, int maxAge) {
        // A fix at the origin is rejected whatever its age; otherwise an elapsed time equal to
        // maxAge still counts as fresh.
        return !fix.isAtOrigin() && fix.getTimestamp().elapsed() <= (long) maxAge;
    }

    public static boolean isUsableFix(LocationFix fix) {
        // Requires both an elapsed time of at most 60000 and the fix's own isReliable flag.
        return isFixWithinAge(fix, 60000) && fix.isReliable();
    }

    public static long ageSeconds(Timestamp timestamp) {
        // Computes current epoch millis minus elapsed() and divides by 1000 with truncation; e.g.
        // now 10500 ms and elapsed 2000 gives 8.
        return ((new Date()).getTime() - timestamp.elapsed()) / 1000l;
    }

    public static long secondsBetween(Date end, Date start) {
        // Integer division truncates toward zero, so 2999 ms gives 2, and an end before start
        // gives a negative result.
        return (end.getTime() - start.getTime()) / 1000l;
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000l;
    }

    public static Date dateFromSeconds(long seconds) {
        return new Date(seconds * 1000l);
    }

    public static boolean hasWifi(ContextHolder holder) {
        return holder.getContext().getApplicationContext().getSystemService("wifi") != null;
    }

    public static boolean isDriveIn(FilterConfig filterConfig) {
        String filterMode = ConfigDefaults.getFilterMode(filterConfig.getParsedParams());
        return filterMode != null && filterMode.equals("drivein");
    }

    public static int oddValue(int value) {
        return 2 * value + 1;
    }

    public static int squareMinusOne(int value) {
        // With value 1 this gives 3 * 3 - 1 = 8, with 2 it gives 5 * 5 - 1 = 24; large inputs
        // overflow int.
        value = oddValue(value);
        return value * value - 1;
    }

    // Returns a random value in the range [base - spread, base + spread).
    public static int randomJitter(int base, int spread) {
        // e.g. base 100 and spread 10: Math.random() * 20 lies in [0, 20), truncation gives 0 to
        // 19, so the result is 90 to 109; spread 0 always returns base.
        return base + (int) (Math.random() * (double) spread * 2.0D) - spread;
    }

    public static Map singletonMap(Object key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static Set setOf(Object... items) {
        HashSet set = new HashSet(items.length);
        int count = items.length;

        for (int i = 0; i < count; ++i) {
            Object item = items[i];
            set.add(item);
        }

        return set;
    }

    public static void requireNotEmpty(String value, String name) {
        // An empty string is rejected the same as null.
        if (value == null || value.length() <= 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    public static Double optDouble(@Nullable Map map, String key) {
        // Returns null for a null map, null key or absent key; a present value must be a numeric
        // String or the parse throws NumberFormatException.
        return map != null && key != null && map.containsKey(key) ? Double.valueOf((String) map.get(key)) : null;
    }

    public static Integer optInteger(@Nullable Map map, String key) {
        return map != null && key != null && map.containsKey(key) ? Integer.valueOf((String) map.get(key)) : null;
    }

    public static Date toDate(Long seconds) {
        return seconds == null ? ((Date) null) : dateFromSeconds(seconds.longValue());
    }

    /**
     * Only 1 and 2 are known; any other value throws.
     */
    static String eventTypeName(int eventType) {
        switch (eventType) {
            case 1:
                return "inside";
            case 2:
                return "near";
            default:
                throw new IllegalArgumentException("Unknown event type: " + eventType);
        }
    }

    public static Map mergeMaps(Map first, Map second) {
        HashMap merged = new HashMap();
        // second is copied after first, so on a shared key second's value wins.
        merged.putAll(first);
        merged.putAll(second);
        return merged;
    }

    /**
     * Returns the centre of the polygon's lat/lng bounding rectangle paired with the rectangle, or
     * null after logging when WKT parsing throws IOException.
     */
    public static Pair boundsFromWkt(String wkt) {
        try {
            S2Polygon polygon = (new WktParser(wkt)).parseShape();
            S2LatLngRect bounds = polygon.getRectBound();
            return Pair.of(bounds.getCenter(), bounds);
        } catch (IOException e) {
            Logger.forClass(ContextUtils.class).d("WKT parsing error", e);
            return null;
        }
    }

    /**
     * Returns -1 when parsing fails, otherwise the distance from the fix to the polygon, truncated
     * to whole meters.
     */
    static int distanceToPolygon(LocationFix fix, String wkt) {
        S2Polygon polygon;
        try {
            polygon = (new WktParser(wkt)).parseShape();
        } catch (IOException e) {
            Logger.forClass(ContextUtils.class).d("couldn't initialize polygon geometry", e);
            return -1;
        }

        S2Point point = S2LatLng.fromDegrees(fix.getLatitude(), fix.getLongitude()).toPoint();
        return (int) distanceMeters(point, polygon);
    }

    // Converts the angular distance to meters using the Earth radius.
    private static double distanceMeters(S2Point point, S2Polygon polygon) {
        // e.g. an angle of 0.001 radians gives 6367 meters.
        return minDistanceAngle(point, polygon).radians() * 6367000.0D;
    }

    private static S1Angle minDistanceAngle(S2Point point, S2Polygon polygon) {
        // Starts at pi, the largest angle between two points on the sphere, so any loop distance
        // replaces it; a polygon with no loops returns pi.
        S1Angle minAngle = S1Angle.radians(3.141592653589793D);

        for (int i = 0; i < polygon.numLoops(); ++i) {
            minAngle = S1Angle.min(minAngle, polygon.loop(i).getDistance(point));
        }

        return minAngle;
    }
}
