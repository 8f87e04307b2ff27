package com.dravizo.context;

import static com.dravizo.context.AcceleratorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.LocationFix;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;

/** The enter and exit filters of a venue fence (dwell, exit delay and distance, drive-in) on given fixes. */
@RunWith(RobolectricTestRunner.class)
public class FenceFilterRulesTest {
  private static final FenceKey FENCE = new FenceKey(1001, "coffee", 1);
  // About 80 m by 90 m around 42.3601, -71.0589.
  private static final FenceInfo VENUE = new FenceInfo(1001,
      "POLYGON((-71.0594 42.3597, -71.0584 42.3597, -71.0584 42.3605, -71.0594 42.3605, -71.0594 42.3597))",
      Collections.emptyList());

  /** Where the device stands relative to the fence, as the spatial monitor reports it. */
  private static final class Placement implements ValueProvider {
    volatile Boolean inside;
    volatile Double distance;

    @Override public Double getScore(FenceKey fence) {
      return distance;
    }

    @Override public Boolean getFlag(FenceKey fence) {
      return inside;
    }
  }

  private Application app;
  private AcceleratorManager manager;
  private final Placement placement = new Placement();
  private final List<Timestamp> passed = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void setUp() throws Exception {
    AcceleratorTest.resetSdk();
    app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Accelerator.init(app);
    await(Accelerator.isOptedIn());
    manager = AcceleratorTest.manager();
  }

  private static FilterConfig config(int dwellSeconds, String params) {
    return new FilterConfig(CampaignVenue.CAMPAIGN_VENUE_EVENT_TYPE_INSIDE, dwellSeconds, null, null,
        false, true, params);
  }

  /**
   * Runs the step on the SDK's queue, where the filters live, and waits for it. The queue orders
   * by due time, so the step is posted a moment after the tasks already there.
   */
  private void onQueue(Runnable step) throws InterruptedException {
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    CountDownLatch done = new CountDownLatch(1);
    manager.postNamed("test", () -> {
      step.run();
      done.countDown();
    });
    assertTrue("queue stuck", done.await(5, TimeUnit.SECONDS));
  }

  private void start(ContextRequest filter) throws InterruptedException {
    Timestamp begin = Timestamp.obtain();
    onQueue(() -> filter.start(passed::add, begin));
  }

  private void passTime(int seconds) throws InterruptedException {
    for (int i = 0; i < seconds; i++) {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    onQueue(() -> { });
  }

  /** A fix from the location engine, with the placement it gives. */
  private Timestamp fix(Boolean inside, Double distance, int hpe, int aps) throws Exception {
    passTime(5);
    placement.inside = inside;
    placement.distance = distance;
    LocationFix fix = new LocationFix();
    fix.setLatitude(42.3601);
    fix.setLongitude(-71.0589);
    fix.setHPE(hpe);
    fix.setNAP(aps);
    fix.setTimestamp(Timestamp.obtain());
    fix.setTime(System.currentTimeMillis());
    new PeriodicCallback(manager.locationEngine).handleWPSPeriodicLocation(fix);
    onQueue(() -> { });
    return fix.getTimestamp();
  }

  @Test
  public void enterPassesOnAFixInsideOnceTheDwellTimeIsOver() throws Exception {
    start(new FilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE, config(60, null)));
    fix(true, 0.0, 20, 4);
    passTime(20);
    assertTrue("inside, but within the dwell time", passed.isEmpty());
    passTime(40);
    fix(false, 30.0, 20, 4);
    assertTrue("outside after the dwell time", passed.isEmpty());
    Timestamp inside = fix(true, 0.0, 20, 4);
    assertEquals(Collections.singletonList(inside), passed);

    // A dwell cut short: the filter is cancelled and reports nothing.
    passed.clear();
    ContextRequest cancelled = new FilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE, config(60, null));
    start(cancelled);
    onQueue(cancelled::cancel);
    passTime(61);
    fix(true, 0.0, 20, 4);
    assertTrue(passed.isEmpty());

    // No dwell time: the enter passes at once.
    start(new FilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE, config(0, null)));
    assertEquals(1, passed.size());
  }

  @Test
  public void exitPassesAfterTheDelayOnAReliableFixFarEnoughAway() throws Exception {
    start(new ExitFilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE,
        config(60, "SpatialExitTimeout=60000;SpatialExitDistance=100")));
    fix(false, 300.0, 20, 4);
    assertTrue("far away, but within the exit delay", passed.isEmpty());
    passTime(60);
    assertEquals("the delay is over, and the far fix counts", 1, passed.size());

    passed.clear();
    start(new ExitFilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE,
        config(60, "SpatialExitTimeout=60000;SpatialExitDistance=100")));
    passTime(61);
    fix(false, 110.0, 20, 4);
    assertTrue("110 m less the 20 m error is within 100 m", passed.isEmpty());
    fix(false, 300.0, 20, 2);
    assertTrue("two access points make no reliable fix", passed.isEmpty());
    Timestamp away = fix(false, 300.0, 20, 4);
    assertEquals(Collections.singletonList(away), passed);
  }

  /** A GPS fix at the venue as the platform reports it. */
  private void gps(double lat, double lon, float speed) throws InterruptedException {
    passTime(4);
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(8);
    l.setSpeed(speed);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    Bundle extras = new Bundle();
    extras.putInt("satellites", 7);
    l.setExtras(extras);
    Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    // The provider takes its fixes on the engine's background looper.
    Shadows.shadowOf(BackgroundHandler.getLooper()).idle();
    onQueue(() -> { });
  }

  @Test
  public void driveInPassesWhenSlowInsideTheVenue() throws Exception {
    start(new FilterFactory(manager.serviceContext, placement).createRequest(FENCE, VENUE,
        config(60, "FilterMode=drivein;DriveInAlgorithm=spatial")));
    gps(42.3580, -71.0589, 0.5f);
    assertTrue("slow, but 230 m away", passed.isEmpty());
    gps(42.3601, -71.0589, 12f);
    assertTrue("inside, driving through", passed.isEmpty());
    gps(42.3601, -71.0590, 0.5f);
    assertEquals(1, passed.size());
  }
}
