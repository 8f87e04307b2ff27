/*
 * Tracks one geofence across successive location fixes and turns each fix into a triggered flag, a
 * first-fix flag and an estimated time to reach the boundary. create builds the geometry once,
 * either a circle or a polygon parsed from WKT. It then returns a tracker, or null if parsing
 * fails. Each update evaluates the geometry against the fix and keeps the latest result for the
 * getters.
 */
package com.fenbetia.wps.geofence;

import com.google.common.geometry.S2Polygon;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.CircularGeoFence;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.SpannedGeoFence;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WpsConfig;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_ENTER;
import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_LEAVE;
import static com.fenbetia.wps.WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE;
import static com.fenbetia.wps.geofence.GeoFenceHelper.getEffectiveHpe;
import static com.fenbetia.wps.geofence.GeoFenceHelper.normalizeConfidence;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Collections.unmodifiableSet;

public class GeoFenceTracker extends WPSGeoFence.Handle {

    private static final Logger log = Logger.getLogger(GeoFenceTracker.class);
    private final transient WPSGeoFence fence;
    private final transient Pair<GeoFenceGeometry, String> geometry;
    private final transient GeoFenceCallback callback;
    /**
     * For ENTER and LEAVE fences, triggered starts true and hasFix starts false until a usable
     * first fix arrives. Other types start with the opposite values.
     */
    private transient boolean triggered, hasFix;
    private transient LocationFix lastLocation;
    /**
     * Estimated milliseconds until the boundary could be reached, recomputed on each update.
     */
    private transient long millisToReach;
    private transient GeoFenceResult status;

    private static final Set<WPSGeoFence.Type> enterTriggers = unmodifiableSet(EnumSet.of(WPS_GEOFENCE_LEAVE, WPS_GEOFENCE_ENTER));
    private static final Set<WPSGeoFence.Type> outsideTriggers = unmodifiableSet(EnumSet.of(WPS_GEOFENCE_LEAVE, WPS_GEOFENCE_OUTSIDE));

    private GeoFenceTracker(WPSGeoFence fence, Pair<GeoFenceGeometry, String> geometry, GeoFenceCallback callback) {
        this.fence = fence;
        this.geometry = geometry;
        this.callback = callback;
        // ENTER and LEAVE fences start triggered.
        this.triggered = enterTriggers.contains(fence.getType());
        this.hasFix = !this.triggered;
        this.millisToReach = 0;
        this.status = null;
    }

    /**
     * A CircularGeoFence's name is parsed as WKT. It becomes a CircleGeometry when GeometryUtil
     * can reduce it to a centre and radius, and a PolygonGeometry otherwise. Any other fence
     * becomes a circle; its thresholds come from the span fields for a SpannedGeoFence, or from
     * the configured overlap thresholds.
     */
    private static Pair<GeoFenceGeometry, String> buildGeometry(WPSGeoFence fence) throws IOException {
        if (fence instanceof CircularGeoFence) {
            final CircularGeoFence f = (CircularGeoFence) fence;
            final S2Polygon polygon = WktParser.parse(f.getName());
            final Pair<Location, Double> centerAndRadius = GeometryUtil.toCenterAndRadius(polygon, f.getTolerance(), f.getRadius2());
            if (centerAndRadius != null)
                return new Pair<>(new CircleGeometry(centerAndRadius.first, centerAndRadius.second, f.getTightError(), f.getLooseError()), describeCircle(centerAndRadius.first.getLatitude(), centerAndRadius.first.getLongitude(), centerAndRadius.second));
            else {
                return new Pair<>(new PolygonGeometry(polygon, f.getLatitude2(), f.getLongitude2()), f.getName());
            }
        } else {
            final double tightError, looseError, hpeThreshold;
            if (fence instanceof SpannedGeoFence) {
                final SpannedGeoFence f = (SpannedGeoFence) fence;
                tightError = f.getSpanLatitude();
                looseError = f.getSpanLongitude();
                // A spanned fence's circle is at least half its altitude value; for example,
                // altitude 300 and radius 100 give a 150 m circle.
                hpeThreshold = max(f.getAltitude() / 2.0, fence.getRadius());
            } else {
                tightError = normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdAdequate());
                looseError = normalizeConfidence(WpsConfig.getGeofenceOverlapThresholdNonAdequate());
                hpeThreshold = fence.getRadius();
            }
            // The description shows the fence's own radius even when a widened circle was built.
            return new Pair<>(new CircleGeometry(fence.getLatitude(), fence.getLongitude(), hpeThreshold, tightError, looseError), describeCircle(fence.getLatitude(), fence.getLongitude(), fence.getRadius()));
        }
    }
    
    /**
     * An IOException from geometry building is logged at debug level and turned into a null
     * tracker, so callers must check for null.
     */
    public static GeoFenceTracker create(WPSGeoFence fence,GeoFenceCallback callback) {
        try {
            return new GeoFenceTracker(fence, buildGeometry(fence), callback);
        } catch (IOException e) {
            log.debug("couldn't initialize geofence geometry", e);
            return null;
        }
    }

    private static String describeCircle(double latitude, double longitude, double radius) {
        return String.format(Locale.US, "circle (%f, %f) %.2fm", latitude, longitude, radius);
    }

    private static String formatDistance(Double distance) {
        return distance == null ? "null" : String.format(Locale.US, "%.2f", distance);
    }

    public WPSGeoFence getFence() {
        return fence;
    }

    /**
     * Update the tracker with the latest location.
     * @param location Last known location
     */
    public void update(LocationFix location) {
        // A fix without HPE is rejected because evaluate and the travel-time estimate both depend
        // on the effective error.
        if (!location.hasHPE()) {
            throw new IllegalArgumentException("invalid location without hpe");
        }
        status = geometry.first.evaluate(location);
        lastLocation = location;
        final double d = status.distance;

        // The local flag starts true for LEAVE and OUTSIDE fences. INSIDE inverts it and then
        // falls through, so these fences trigger when outside and an ENTER fence triggers when
        // inside.
        boolean triggered = outsideTriggers.contains(fence.getType());
        boolean hasFixBefore = hasFix;
        hasFix = true;
        switch (status.state) {
            case INSIDE:
                triggered = !triggered;
            case OUTSIDE:
                this.triggered = triggered;
                break;
            case UNKNOWN:
            default:
                // an undetermined status only counts as a first fix when the fix is high quality
                if (!hasFixBefore) {
                    // An UNKNOWN result leaves triggered unchanged; as a first fix it counts only
                    // if the fix is high quality.
                    hasFix = location.isHighQuality();
                }
        }
        // For example, |d| = 500, an effective error of 100 and a configured speed of 0.02 give
        // 400 / 0.02 = 20000 ms, which is then capped at the configured maximum travel time.
        final long millisToDestination = (long) ((abs(d) - getEffectiveHpe(location)) / WpsConfig.getGeofenceMaxAvgSpeed());
        this.millisToReach = min(millisToDestination, WpsConfig.getGeofenceMaxTravelTime());

        if (log.isInfoEnabled()) {
            // formatDistance prints "null" for the ratio when the overlap test was turned off by a
            // negative tolerance.
            log.info("fence [%s], geometry [%s], status: %.0fm away, %dms to reach, %s/%s overlap [%s]", this.toString(),
                    geometry.second, status.distance, millisToReach, formatDistance(status.ratio), formatDistance(status.threshold),
                    this.triggered ? "TRIGGERED" : "NOT TRIGGERED");
        }
    }

    /**
     * A SpannedGeoFence is described by its label; every other fence falls back to its toString.
     */
    public String getDescription() {
        if (fence instanceof SpannedGeoFence)
            return ((SpannedGeoFence) fence).getLabel();
        else
            return fence.toString();
    }

    public GeoFenceCallback getCallback() {
        return callback;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public boolean hasFix() {
        return hasFix;
    }

    public long getMillisToReach() {
        return millisToReach;
    }

    public GeoFenceResult getStatus() {
        return status;
    }

    Pair<GeoFenceGeometry, String> getGeometry() {
        return geometry;
    }

    @Override
    public String toString() {
        return fence.toString();
    }
}
