package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A periodic location request run by the scan loop, and the request slots it updates. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicLocationTest {
  private static final WPSAuthentication USER = new WPSAuthentication("user", "realm");
  private Application app;

  @Before
  public void grantLocation() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Answers every error with WPS_STOP and counts down on onFinished. */
  private static final class Recorder implements WPSPeriodicLocationCallback {
    final List<WPSReturnCode> errors = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);

    @Override public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
      return WPSContinuation.WPS_CONTINUE;
    }

    @Override public WPSContinuation onResult(WPSReturnCode code) {
      errors.add(code);
      return WPSContinuation.WPS_STOP;
    }

    @Override public void onFinished() {
      finished.countDown();
    }
  }

  @Test
  public void requestWithoutKnownSignalsReportsNoLocationThenFinishesOnStop() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    Recorder callback = new Recorder();

    wps.requestPeriodicLocation(USER, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 500, 0,
        callback);

    // the loop runs on its own thread; the main looper carries the platform's broadcasts
    for (int i = 0; i < 300 && !callback.finished.await(50, TimeUnit.MILLISECONDS); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    assertEquals(0, callback.finished.getCount());
    assertEquals(Collections.singletonList(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED),
        callback.errors);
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

    WPSAuthentication other = new WPSAuthentication("other", "realm");
    assertTrue(loop.updateAuthentication(other));
    assertTrue(session.promotePending());
    assertEquals(2000, session.getCurrent().userPeriod);
    assertEquals(3, session.getCurrent().iterations);
    assertEquals(other, session.getCurrent().authentication);
    assertFalse(session.promotePending());
  }
}
