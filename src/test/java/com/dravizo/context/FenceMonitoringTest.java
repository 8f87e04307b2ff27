package com.dravizo.context;

import static com.dravizo.context.AcceleratorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dravizo.task.ITask;
import com.fenbetia.config.Config;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.LocationFix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.location.LocationServer;
import standin.venue.VenueServer;

/** Campaign venue monitoring through Accelerator, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class FenceMonitoringTest {
  private static final String KEY = "eJwz5CxLzStN1U1Jzc1HYuqlViTmFuSkAgCr7QtI";
  private VenueServer server;
  private LocationServer locationServer;
  private Application app;
  private final List<Intent> events = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void setUp() throws Exception {
    ShadowLog.stream = System.out;
    Config.getAll().put("LogEnabled", "true");
    AcceleratorTest.resetSdk();
    server = new VenueServer();
    server.start(0);
    Config.getAll().put("AcceleratorServerUrl", server.getServerSetting());
    locationServer = new LocationServer();
    locationServer.start(0);
    Config.getAll().put("LocationServerUrl", locationServer.getUrl());
    app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        events.add(intent);
      }
    }, new IntentFilter("com.dravizo.context.ACCELERATOR_EVENT"), Context.RECEIVER_NOT_EXPORTED);
    Accelerator.init(app);
    await(Accelerator.setKey(KEY));
  }

  @After
  public void tearDown() {
    Config.getAll().remove("AcceleratorServerUrl");
    Config.getAll().remove("LocationServerUrl");
    server.stop();
    locationServer.stop();
  }

  private static void deliverFix(double lat, double lon) throws Exception {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    LocationFix fix = new LocationFix();
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setHPE(20);
    fix.setNAP(4);
    fix.setTimestamp(Timestamp.obtain());
    fix.setTime(System.currentTimeMillis());
    new PeriodicCallback(AcceleratorTest.manager().locationEngine).handleWPSPeriodicLocation(fix);
  }

  private Intent awaitEvent(double lat, double lon) throws Exception {
    int seen = events.size();
    for (int i = 0; i < 100 && events.size() == seen; i++) {
      deliverFix(lat, lon);
      Thread.sleep(100);
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("no event", events.size() > seen);
    return events.get(seen);
  }

  @Test
  public void enterThenExitAVenueOfTheCampaign() throws Exception {
    ITask start = await(Accelerator.startMonitoringForCampaign("coffee"));
    assertEquals(0, start.getStatusCode());
    Intent enter = awaitEvent(42.36010, -71.05890);
    assertFalse(Accelerator.hasError(enter));
    assertEquals(1, Accelerator.getCampaignVenueTransition(enter));
    assertEquals(1001L, Accelerator.getTriggeringCampaignVenue(enter).venueId);
  }
}
