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
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.dravizo.task.ITask;
import com.fenbetia.config.Config;
import com.fenbetia.spi.network.JobSchedulerNetworkScheduler;
import com.fenbetia.spi.network.NetworkJobScheduler;
import com.fenbetia.spi.network.NetworkJobService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.location.LocationServer;
import standin.venue.VenueServer;

/** Campaign venue monitoring through Accelerator, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class FenceMonitoringTest {
  private static final String KEY = "eJwz5CxLzStN1U1Jzc1HYuqlViTmFuSkAgCr7QtI";
  private VenueServer server;
  private LocationServer locationServer;
  private Application app;
  private NetworkJobService jobService;
  private final Map<JobInfo, JobParameters> runningJobs = new IdentityHashMap<>();
  private final List<Intent> events = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void setUp() throws Exception {
    AcceleratorTest.resetSdk();
    // The network job scheduler is kept per process; each test has a new application.
    for (Class<?> c : new Class<?>[] {NetworkJobScheduler.class, JobSchedulerNetworkScheduler.class}) {
      ReflectionHelpers.setStaticField(c, "instance", null);
    }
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
    // The device: an id for the engine's registration, Wi-Fi on.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0ffee0d00d");
    app.getSystemService(WifiManager.class).setWifiEnabled(true);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_SCALE, 100));
    // Location updates every few seconds: the engine's scan loop waits in real time.
    Config.getAll().put("BackgroundPeriod", "4");
    Config.getAll().put("RefreshPeriod", "2");
    // The service runs in the foreground while monitoring.
    Config.getAll().put("ForegroundMode", "full");
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
    jobService = Robolectric.setupService(NetworkJobService.class);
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

  /**
   * Plays the platform's JobScheduler with the network up: each newly scheduled network job starts,
   * and a started job that was cancelled is stopped.
   */
  private void runNetworkJobs() {
    List<JobInfo> pending = app.getSystemService(JobScheduler.class).getAllPendingJobs();
    for (Iterator<Map.Entry<JobInfo, JobParameters>> it = runningJobs.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<JobInfo, JobParameters> job = it.next();
      if (pending.stream().noneMatch(p -> p == job.getKey())) {
        jobService.onStopJob(job.getValue());
        it.remove();
      }
    }
    for (JobInfo job : pending) {
      if (!runningJobs.containsKey(job)) {
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
            ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
            ClassParameter.from(int.class, job.getId()),
            ClassParameter.from(PersistableBundle.class, job.getExtras()),
            ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
            ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
            ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
            ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
            ClassParameter.from(Network.class, null));
        runningJobs.put(job, params);
        jobService.onStartJob(params);
      }
    }
    Shadows.shadowOf(Looper.getMainLooper()).idle();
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
      runNetworkJobs();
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
