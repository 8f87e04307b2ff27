package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;
import com.fenbetia.wps.LocationFix;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Android GPS provider delivers a fix, as the engine's scan loop starts and reads it. */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    private long elapsed;

    /** Each location is 2 s after the one before, the platform drops those within the period. */
    private Location gpsLocation(double lat, double lon, long time, boolean mock) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        elapsed += 2000;
        l.setElapsedRealtimeNanos(elapsed * 1000000L);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12f);
        l.setTime(time);
        l.setMock(mock);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        l.setExtras(extras);
        return l;
    }

    @Test public void gpsFixReachesTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        LocationProvider gps = LocationProvider.create(new ContextHolder(app), "GPS");
        final AtomicInteger offers = new AtomicInteger();
        gps.attach(new EventSink() {
            @Override public void offer(EventSource from) { offers.incrementAndGet(); }
        });
        gps.start(1000);
        assertTrue(gps.isTracking());

        // ignored: a fix at 0,0 and a fix from a mock provider
        shadowOf(lm).simulateLocation(gpsLocation(0, 0, 1000, false));
        shadowOf(lm).simulateLocation(gpsLocation(42.35, -71.06, 1500, true));
        shadowOf(lm).simulateLocation(gpsLocation(42.35, -71.06, 2000, false));
        shadowOf(BackgroundHandler.getLooper()).idle();

        assertEquals(1, offers.get());
        LocationFix fix = gps.getLocation();
        assertEquals(42.35, fix.getLatitude(), 1e-9);
        assertEquals(-71.06, fix.getLongitude(), 1e-9);
        assertEquals(7, fix.getNSat());

        // the same fix delivered again is dropped
        shadowOf(lm).simulateLocation(gpsLocation(42.35, -71.06, 2000, false));
        shadowOf(BackgroundHandler.getLooper()).idle();
        assertEquals(1, offers.get());

        gps.stopTracking();
        assertFalse(gps.isTracking());
    }
}
