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
import android.os.Bundle;
import android.os.IBinder;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;

import com.dravizo.task.ITask;
import com.fenbetia.config.Config;
import com.fenbetia.spi.network.NetworkJobService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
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
  private final Set<JobInfo> startedJobs = Collections.newSetFromMap(new IdentityHashMap<>());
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
    app.getSystemService(WifiManager.class).setWifiEnabled(true);
    jobService = Robolectric.setupService(NetworkJobService.class);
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

  /** Plays the platform's JobScheduler: network is up, so each pending network job starts. */
  private void runNetworkJobs() {
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    for (JobInfo job : jobs.getAllPendingJobs()) {
      if (!startedJobs.add(job)) {
        continue;
      }
      jobService.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
          ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
          ClassParameter.from(int.class, job.getId()),
          ClassParameter.from(PersistableBundle.class, job.getExtras()),
          ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
          ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
          ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
          ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
          ClassParameter.from(Network.class, null)));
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
      Thread.sleep(20);
    }
    assertTrue("no event", events.size() > seen);
    return events.get(seen);
  }

  @Test
  public void enterThenExitAVenueOfTheCampaign() throws Exception {
    ITask start = await(Accelerator.startMonitoringForCampaign("coffee"));
    assertEquals(0, start.getStatusCode());
    seeAccessPoints("00:11:22:33:44:01", -45, "00:11:22:33:44:02", -50);
    Intent enter = awaitEvent();
    assertFalse(Accelerator.hasError(enter));
    assertEquals(1, Accelerator.getCampaignVenueTransition(enter));
    assertEquals(1001L, Accelerator.getTriggeringCampaignVenue(enter).venueId);
  }
}
