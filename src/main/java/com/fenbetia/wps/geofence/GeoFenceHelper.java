/*
 * Static helpers shared by the geofence code: confidence scaling, transition codes, the accuracy
 * radius used when testing a fix against a shape, conversion of a tracker into the region object
 * the native geofencer accepts, and building and parsing colon-separated key strings.
 * getEffectiveHpe picks a per-source factor through getAccuracyFactor, and
 * PolygonGeometry.evaluate uses its result as the size of the fix's uncertainty square.
 * GeoFenceManager uses transitionCode, getRatio and toNativeGeoFence when it reports diagnostics
 * and registers fences natively.
 */
package com.fenbetia.wps.geofence;

import com.fenbetia.spi.geofence.GeofenceRegion;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WpsConfig;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeoFenceHelper {
    /**
     * Maps a 0..100 confidence onto 0.0..1.0, but values below 0 give -1.0 and values above 100
     * give 1.0; so 75 yields 0.75 and 150 yields 1.0.
     */
    public static double normalizeConfidence(int confidence) {
        if (confidence < 0) {
            return -1.0;
        } else if (confidence > 100) {
            return 1.0;
        }
        return confidence / 100.0;
    }

    /**
     * Entering and being inside share code 1, and leaving and being outside share code 2. Any
     * other type yields -1, and a null type throws NullPointerException from the switch.
     */
    public static int transitionCode(WPSGeoFence.Type type) {
        switch (type) {
            case WPS_GEOFENCE_ENTER:
            case WPS_GEOFENCE_INSIDE:
                return 1;

            case WPS_GEOFENCE_LEAVE:
            case WPS_GEOFENCE_OUTSIDE:
                return 2;
        }
        return -1;
    }

    /**
     * Precondition: the fix has an HPE, else IllegalArgumentException. A cell-only fix is raised
     * to at least the configured minimum, so HPE 300 with minimum 1000 gives 1000. Other fixes are
     * scaled by their source factor and truncated, so HPE 50 with factor 1.5 gives 75.
     */
    public static int getEffectiveHpe(LocationFix loc) {
        if (!loc.hasHPE()) {
            throw new IllegalArgumentException("invalid location without hpe");
        }

        if (loc.isCellOnly()) {
            final int minCellHpe = WpsConfig.getGeofenceMinCellHpe();
            return Math.max(loc.getHPE(), minCellHpe);
        }

        final double factor = getAccuracyFactor(loc);
        return (int) (loc.getHPE() * factor);
    }

    /**
     * Builds a circular region from the shape's center and truncated radius when the shape is a
     * CircleGeometry or isCircular forces it. A PolygonGeometry otherwise yields a polygon region
     * from the tracker's geometry string, and any other shape throws. GeoFenceManager forces
     * circles for the native geofencer but not for diagnostics.
     */
    public static GeofenceRegion toNativeGeoFence(GeoFenceTracker fence, boolean isCircular) {
        final Pair<GeoFenceGeometry, String> shape = fence.getGeometry();
        if (shape.first instanceof CircleGeometry || isCircular) {
            return new GeofenceRegion(fence.getDescription(),
                    ((Location)shape.first.getCenterAndRadius().first).getLatitude(),
                    ((Location)shape.first.getCenterAndRadius().first).getLongitude(),
                    (int)shape.first.getCenterAndRadius().second.doubleValue(),
                    transitionCode(fence.getFence().getType()));
        } else if (shape.first instanceof PolygonGeometry) {
            return new GeofenceRegion(fence.getDescription(), shape.second,
                    transitionCode(fence.getFence().getType()));
        }

        throw new IllegalArgumentException("Unknown geometry: " + shape.second);
    }

    /**
     * Null when there is no tracker or it has no status yet; otherwise the ratio of the last
     * evaluation, which can itself be null.
     */
    @Nullable
    public static Double getRatio(@Nullable GeoFenceTracker fence) {
        if (fence != null) {
            final GeoFenceResult status = fence.getStatus();
            if (status != null) {
                return status.ratio;
            }
        }
        return null;
    }

    /**
     * Joins the fields with colons after a fixed prefix, in the order apiKey, ssid, realm,
     * installationId, deviceId, and writes null fields as the text null.
     */
    public static String buildKey(@Nullable String apiKey,
                                  @Nullable String ssid,
                                  @Nullable String deviceId,
                                  @Nullable String installationId,
                                  @Nullable String realm) {
        return String.format("skyhook:%s:%s:%s:%s:%s",
                             nullToString(apiKey),
                             nullToString(ssid),
                             nullToString(realm),
                             nullToString(installationId),
                             nullToString(deviceId));

    }

    /**
     * Accepts keys of one to six colon-separated fields whose first field equals the expected
     * prefix, and returns exactly five entries. Absent fields and the text null both become null,
     * so prefix:a:null gives [a, null, null, null, null]. Any other key gives null. String.split
     * drops trailing empty fields, while an empty field in the middle stays an empty string.
     */
    @Nullable
    public static List<String> parseKey(String key) {
        final String[] fields = key.split(":");
        final int len = fields.length;
        if ((len > 0 && len <= 6) && fields[0].equals("dravizo")) {
            final List<String> parts = new ArrayList<>();
            for (int i = 1; i < 6; ++i) {
                parts.add(len > i ? stringOrNull(fields[i]) : null);
            }
            return parts;
        }
        return null;
    }

    /**
     * The checks run in order. A WPS-based fix takes the Wifi factor even if other flags are set;
     * GPS, fused or network fixes share the GPS factor; then XPS is tried. A fix matching none of
     * these is left unscaled.
     */
    private static double getAccuracyFactor(LocationFix loc) {
        if (loc.isWpsBased()) {
            return WpsConfig.getGeofenceWifiHpeOverlapFactor();
        }
        if (loc.isGpsBased() || loc.isFusedOrNetwork()) {
            return WpsConfig.getGeofenceGpsHpeOverlapFactor();
        }
        if (loc.isXpsBased()) {
            return WpsConfig.getGeofenceXpsHpeOverlapFactor();
        }
        return 1.0;
    }

    @NotNull
    private static String nullToString(@Nullable String s) {
        return (s == null) ? "null" : s;
    }

    /**
     * Inverse of nullToString, letting parseKey turn the text null back into a null entry.
     */
    @Nullable
    private static String stringOrNull(@NotNull String s) {
        return "null".equals(s) ? null : s;
    }
}
