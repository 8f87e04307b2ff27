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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dravizo.task.ITask;
import com.fenbetia.config.Config;

import host.AndroidHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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
    AcceleratorTest.resetSdk();
    // The device: a new process, with an id for the engine's registration, its jobs run by the host.
    AndroidHost.start();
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
    app.getSystemService(WifiManager.class).setWifiEnabled(true);
    // Location updates every few seconds: the engine's scan loop waits in real time.
    Config.getAll().put("BackgroundPeriod", "4");
    Config.getAll().put("RefreshPeriod", "2");
    // The service runs in the foreground while monitoring.
    Config.getAll().put("ForegroundMode", "full");
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
    Accelerator.init(app);
    await(Accelerator.setKey(KEY));
  }

  @After
  public void tearDown() throws Exception {
    // The SDK's threads outlive the test: its location requests end here.
    await(Accelerator.stopMonitoringForAllCampaigns());
    Config.getAll().remove("AcceleratorServerUrl");
    Config.getAll().remove("LocationServerUrl");
    Config.getAll().remove("BackgroundPeriod");
    Config.getAll().remove("RefreshPeriod");
    Config.getAll().remove("ForegroundMode");
    server.stop();
    locationServer.stop();
  }

  /** The device now sees these access points (BSSID, level) in its Wi-Fi scans. */
  private void seeAccessPoints(Object... bssidAndLevel) {
    List<ScanResult> results = new ArrayList<>();
    for (int i = 0; i < bssidAndLevel.length; i += 2) {
      ScanResult r = new ScanResult();
      r.BSSID = (String) bssidAndLevel[i];
      r.SSID = "net" + i;
      r.level = (Integer) bssidAndLevel[i + 1];
      r.frequency = 2437;
      r.capabilities = "[WPA2-PSK-CCMP][ESS]";
      results.add(r);
    }
    Shadows.shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
  }

  /** Lets time pass (the engine scans, the queue runs) until the next broadcast. */
  private Intent awaitEvent() throws Exception {
    int seen = events.size();
    for (int i = 0; i < 600 && events.size() == seen; i++) {
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      AndroidHost.runJobs();
      Thread.sleep(50);
    }
    assertTrue("no event", events.size() > seen);
    return events.get(seen);
  }

  @Test
  public void enterThenExitAVenueOfTheCampaign() throws Exception {
    ITask start = await(Accelerator.startMonitoringForCampaign("coffee"));
    assertEquals(0, start.getStatusCode());
    assertEquals(Boolean.FALSE, await(Accelerator.isMonitoringAllCampaigns()).getResult());
    assertEquals(Collections.singleton("coffee"),
        new HashSet<>((Collection<?>) await(Accelerator.getMonitoredCampaigns()).getResult()));
    Intent service = Shadows.shadowOf(app).getNextStartedService();
    assertEquals(AcceleratorService.class.getName(), service.getComponent().getClassName());
    assertEquals("start_foreground", service.getAction());

    // Inside Bean Corner: its access points are in view.
    seeAccessPoints("00:11:22:33:44:01", -40, "00:11:22:33:44:02", -60, "00:11:22:33:44:03", -85);
    Intent enter = awaitEvent();
    assertFalse(Accelerator.hasError(enter));
    assertEquals(CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER, Accelerator.getCampaignVenueTransition(enter));
    CampaignVenue venue = Accelerator.getTriggeringCampaignVenue(enter);
    assertEquals(1001L, venue.venueId);
    assertEquals("coffee", venue.campaignName);
    Collection<?> current = (Collection<?>) await(Accelerator.getCurrentVenues()).getResult();
    assertEquals(1, current.size());
    assertEquals(1001L, ((CampaignVenue) current.iterator().next()).venueId);
    // Nearest first, as many as asked for.
    List<?> nearest = (List<?>) await(Accelerator.getNearbyMonitoredVenues(1)).getResult();
    assertEquals(1, nearest.size());
    assertEquals(1001L, ((NearbyCampaignVenue) nearest.get(0)).venueId);
    List<?> nearby = (List<?>) await(Accelerator.getNearbyMonitoredVenues(100)).getResult();
    assertEquals(2, nearby.size());
    assertEquals(0.0, ((NearbyCampaignVenue) nearby.get(0)).distance, 0.0);
    NearbyCampaignVenue other = (NearbyCampaignVenue) nearby.get(1);
    assertEquals(1002L, other.venueId);
    assertEquals(340, other.distance, 10);

    // Away, by the access point 1.2 km to the south-west.
    seeAccessPoints("00:1A:2B:00:00:12", -40, "00:1A:2B:00:00:10", -90, "00:1A:2B:00:00:11", -90);
    Intent exit = awaitEvent();
    assertEquals(CampaignVenue.CAMPAIGN_VENUE_TRANSITION_EXIT, Accelerator.getCampaignVenueTransition(exit));
    assertEquals(1001L, Accelerator.getTriggeringCampaignVenue(exit).venueId);
    assertTrue(((Collection<?>) await(Accelerator.getCurrentVenues()).getResult()).isEmpty());
  }

  @Test
  public void allCampaignsUntilStopped() throws Exception {
    assertEquals(0, await(Accelerator.startMonitoringForAllCampaigns()).getStatusCode());
    assertEquals(Boolean.TRUE, await(Accelerator.isMonitoringAllCampaigns()).getResult());
    assertTrue(((Collection<?>) await(Accelerator.getMonitoredCampaigns()).getResult()).isEmpty());

    seeAccessPoints("00:11:22:33:44:01", -40, "00:11:22:33:44:02", -60, "00:11:22:33:44:03", -85);
    Intent enter = awaitEvent();
    assertEquals(CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER, Accelerator.getCampaignVenueTransition(enter));
    assertEquals(1001L, Accelerator.getTriggeringCampaignVenue(enter).venueId);

    await(Accelerator.stopMonitoringForAllCampaigns());
    assertEquals(Boolean.FALSE, await(Accelerator.isMonitoringAllCampaigns()).getResult());
    assertTrue(((Collection<?>) await(Accelerator.getCurrentVenues()).getResult()).isEmpty());
    Intent service = null;
    for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
      service = next;
    }
    assertEquals("stop_foreground", service.getAction());
  }

  @Test
  public void aRefusedKeyIsReportedAsAnError() throws Exception {
    await(Accelerator.setKey("not-a-known-key"));
    await(Accelerator.startMonitoringForCampaign("coffee"));
    seeAccessPoints("00:11:22:33:44:01", -40, "00:11:22:33:44:02", -60, "00:11:22:33:44:03", -85);
    Intent error = awaitEvent();
    assertTrue(Accelerator.hasError(error));
    assertEquals(AcceleratorStatusCodes.ERROR_UNAUTHORIZED, Accelerator.getErrorCode(error));
  }
}
