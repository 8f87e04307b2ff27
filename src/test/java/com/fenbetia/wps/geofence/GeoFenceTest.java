package com.fenbetia.wps.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.CircularGeoFence;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.SpannedGeoFence;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence.Type;
import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private static final String SQUARE =
            "POLYGON((-71.07 42.35, -71.05 42.35, -71.05 42.37, -71.07 42.37, -71.07 42.35))";

    private final List<String> fired = new ArrayList<>();
    private GeoFenceManager manager;

    @Before
    public void setUp() {
        manager = GeoFenceManager.create(new ContextHolder(RuntimeEnvironment.getApplication()));
        manager.setUserPeriod(30000);
    }

    private GeoFenceCallback record(final String name) {
        return (fence, location) -> {
            fired.add(name);
            return WPSContinuation.WPS_CONTINUE;
        };
    }

    private void moveTo(double latitude, double longitude) {
        LocationFix fix = new LocationFix();
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setHPE(20);
        fix.setNAP(3);
        fix.setProvider("dravizo_wps");
        fix.setTimestamp(Timestamp.obtain());
        manager.updateLocation(fix);
    }

    @Test
    public void circleFencesFireOnEnterAndOnLeave() {
        manager.addGeoFence(new SpannedGeoFence(42.36, -71.06, 200, Type.WPS_GEOFENCE_ENTER, 0, "in"), record("enter"));
        manager.addGeoFence(new SpannedGeoFence(42.36, -71.06, 200, Type.WPS_GEOFENCE_LEAVE, 0, "out"), record("leave"));
        moveTo(42.40, -71.06);  // the first fix only initializes the fences
        assertEquals(Collections.emptyList(), fired);
        moveTo(42.3605, -71.0605);
        assertEquals(Arrays.asList("enter"), fired);
        moveTo(42.3606, -71.0604);  // still inside: nothing new
        moveTo(42.40, -71.06);
        assertEquals(Arrays.asList("enter", "leave"), fired);
    }

    @Test
    public void wktPolygonFenceFiresOnEnterAndLeave() {
        manager.addGeoFence(new CircularGeoFence(SQUARE, Type.WPS_GEOFENCE_ENTER, 0, "venue"), record("enter"));
        manager.addGeoFence(new CircularGeoFence(SQUARE, Type.WPS_GEOFENCE_LEAVE, 0, "venue"), record("leave"));
        moveTo(42.34, -71.06);
        moveTo(42.345, -71.06);  // 550 m south of the square
        assertEquals(Collections.emptyList(), fired);
        moveTo(42.36, -71.06);
        assertEquals(Arrays.asList("enter"), fired);
        moveTo(42.36, -71.04);  // 800 m east of it
        assertEquals(Arrays.asList("enter", "leave"), fired);
    }

    @Test
    public void wktParserReadsPolygonsAndRefusesOtherShapes() throws IOException {
        S2Polygon square = WktParser.parse(SQUARE);
        assertTrue(square.contains(S2LatLng.fromDegrees(42.36, -71.06).toPoint()));
        assertFalse(square.contains(S2LatLng.fromDegrees(42.36, -71.04).toPoint()));
        S2Polygon two = WktParser.parse("MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)), ((5 5, 6 5, 6 6, 5 6, 5 5)))");
        assertTrue(two.contains(S2LatLng.fromDegrees(5.5, 5.5).toPoint()));
        assertTrue(two.contains(S2LatLng.fromDegrees(0.5, 0.5).toPoint()));
        for (String bad : new String[] {"POINT(1 2)", "POLYGON((0 0, 1 0, 1 1, 0 1))",
                "POLYGON((0 0, 1 0, 0 0))", "POLYGON EMPTY", "POLYGON((0 0, 1 0 1 1, 0 0))"}) {
            try {
                WktParser.parse(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
