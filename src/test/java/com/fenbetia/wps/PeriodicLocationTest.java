package com.fenbetia.wps;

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
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import host.AndroidHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A periodic location request run by the scan loop, and the request slots it updates. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicLocationTest {
  private static final WPSAuthentication USER = new WPSAuthentication("", "user", "realm");
  private Application app;

  @Before
  public void grantLocation() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Goes on after errors, stops at the first location, and counts down on onFinished. */
  private static final class Recorder implements WPSPeriodicLocationCallback {
    final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);

    @Override public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
      results.add(location);
      return WPSContinuation.WPS_STOP;
    }

    @Override public WPSContinuation onResult(WPSReturnCode code) {
      results.add(code);
      return WPSContinuation.WPS_CONTINUE;
    }

    @Override public void onFinished() {
      finished.countDown();
    }
  }

  @Test
  public void requestReportsNoLocationThenTheGpsFixAndFinishesOnStop() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Recorder callback = new Recorder();

    wps.requestPeriodicLocation(USER, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0,
        callback);

    // The loop runs on its own thread. No Wi-Fi answers, so the first sample finds nothing and the
    // scheduler turns GPS on; the platform then reports a fix now and then.
    for (int i = 0; i < 300 && !callback.finished.await(50, TimeUnit.MILLISECONDS); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (i % 5 == 0) {
        shadowOf(locationManager).simulateLocation(gpsFix(45.0, 7.0, 7));
      }
    }
    assertEquals("onFinished after WPS_STOP", 0, callback.finished.getCount());
    int last = callback.results.size() - 1;
    assertTrue("no location before GPS", last > 0);
    for (Object error : callback.results.subList(0, last)) {
      assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, error);
    }
    LocationFix fix = (LocationFix) callback.results.get(last);
    assertEquals(45.0, fix.getLatitude(), 1e-9);
    assertEquals(7.0, fix.getLongitude(), 1e-9);
    assertEquals(7, fix.getNSat());
    assertEquals("dravizo_gps", fix.getProvider());
  }

  @Test
  public void loopWakesAtDeviceTimeWhenTheDeviceClockRunsAheadOfRealTime() throws Exception {
    AndroidHost.start(); // alarms go off as device time passes
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    Recorder callback = new Recorder();
    wps.requestPeriodicLocation(USER, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0,
        callback);

    for (int i = 0; i < 300 && callback.results.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    // then a device minute in about a real second: no scan answers, so each ends at its time-out
    // and gives an error, and that only if the loop's waits end at their device time (wake alarm)
    int before = callback.results.size();
    for (int i = 0; i < 60; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(10);
    }
    wps.abortAll();
    assertTrue("errors: " + callback.results, before > 0 && callback.results.size() - before >= 5);
    assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, callback.results.get(0));
  }

  private static Location gpsFix(double lat, double lon, int satellites) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(10);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    Bundle extras = new Bundle();
    extras.putInt("satellites", satellites);
    l.setExtras(extras);
    return l;
  }

  @Test
  public void requestSlotsTakeUpdatesFromTheSameCallerOnly() {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    Recorder callback = new Recorder();
    LocationSession session = new LocationSession(wps, wps.context, callback,
        new RequestParams(USER, callback, 1000, 0, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP));
    PeriodicScanRunnable loop = new PeriodicScanRunnable(wps.context, wps.dispatcher,
        wps.geoFenceManager, wps.eventSignal, false, false, session);

    assertTrue(loop.updateParameters(new RequestParams(USER, callback, 2000, 3,
        WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)));
    assertEquals("pending is active", 2000, session.getActive().userPeriod);
    assertEquals("until promoted", 1000, session.getCurrent().userPeriod);
    assertFalse("another caller's callback is refused", loop.updateParameters(new RequestParams(
        USER, new Recorder(), 5000, 0, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP)));

    WPSAuthentication other = new WPSAuthentication("", "other", "realm");
    assertTrue(loop.updateAuthentication(other));
    assertTrue(session.promotePending());
    assertEquals(2000, session.getCurrent().userPeriod);
    assertEquals(3, session.getCurrent().iterations);
    assertEquals(other, session.getCurrent().authentication);
    assertFalse(session.promotePending());
  }
}
