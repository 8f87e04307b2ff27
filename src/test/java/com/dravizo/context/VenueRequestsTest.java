package com.dravizo.context;

import static com.dravizo.context.AcceleratorTest.await;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.dravizo.task.ITask;
import com.fenbetia.config.Config;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.wps.LocationFix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** Each request type of the venue SDK, through Accelerator, against the stand-in venue server. */
@RunWith(RobolectricTestRunner.class)
public class VenueRequestsTest {
  // The data file's key; the location engine reads it as realm "venue-demo.example".
  private static final String KEY = "eJwz5CxLzStN1U1Jzc1HYuqlViTmFuSkAgCr7QtI";
  private VenueServer server;
  private LocationServer locationServer;
  private Application app;

  @Before
  public void setUp() throws Exception {
    AcceleratorTest.resetSdk();
    server = new VenueServer();
    server.start(0);
    Config.getAll().put("AcceleratorServerUrl", server.getServerSetting());
    // The location engine talks to the stand-in location server, which holds its answers back:
    // the fixes of these tests are handed in as the engine hands its results on.
    locationServer = new LocationServer();
    locationServer.setDelay(60000);
    locationServer.start(0);
    Config.getAll().put("LocationServerUrl", locationServer.getUrl());
    app = RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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

  /** A fix of the harbour area, handed in the way the location engine hands its results. */
  private static void deliverFix(double lat, double lon) throws Exception {
    // The fix must be newer than the last one on the (paused) Robolectric clock.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    LocationFix fix = new LocationFix();
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setHPE(30);
    fix.setNAP(4);
    fix.setTimestamp(Timestamp.obtain());
    fix.setTime(System.currentTimeMillis());
    new PeriodicCallback(AcceleratorTest.manager().locationEngine).handleWPSPeriodicLocation(fix);
  }

  /** Delivers fixes until the task completes (the request asks for a location on the queue). */
  private static ITask awaitWithFix(ITask task, double lat, double lon) throws Exception {
    for (int i = 0; i < 100 && !task.isComplete(); i++) {
      deliverFix(lat + i * 1e-6, lon);
      Thread.sleep(50);
    }
    return await(task);
  }

  @Test
  public void getCampaignsListsTheServersCampaigns() throws Exception {
    ITask task = await(Accelerator.getCampaigns());
    assertEquals(0, task.getStatusCode());
    List<String> names = new ArrayList<>();
    for (Object c : (List<?>) task.getResult()) {
      names.add(((Campaign) c).name);
    }
    assertEquals(Arrays.asList("coffee", "books", "parks"), names);
  }

  @Test
  public void getVenueInfoSkipsAnUnknownId() throws Exception {
    ITask task = await(Accelerator.getVenueInfo(Arrays.asList(1003L, 424242L)));
    assertEquals(0, task.getStatusCode());
    List<?> venues = (List<?>) task.getResult();
    assertEquals(1, venues.size());
    VenueInfo venue = (VenueInfo) venues.get(0);
    assertEquals(1003L, venue.venueId);
    assertEquals("Page Turners", venue.name);
    assertEquals("02108", venue.address.postalCode);
  }

  @Test
  public void getVenueInfoAtLocationFindsTheVenueThere() throws Exception {
    ITask task = awaitWithFix(Accelerator.getVenueInfoAtLocation(), 42.36012, -71.05891);
    assertEquals(0, task.getStatusCode());
    List<?> venues = (List<?>) task.getResult();
    assertEquals(1, venues.size());
    assertEquals(1001L, ((VenueInfo) venues.get(0)).venueId);
    // A second lookup reuses the recent fix the monitor kept.
    deliverFix(42.35841, -71.06021);
    task = await(Accelerator.getVenueInfoAtLocation());
    assertEquals(1003L, ((VenueInfo) ((List<?>) task.getResult()).get(0)).venueId);
  }

  @Test
  public void requestIpLocationGivesThePositionOfTheAddress() throws Exception {
    ITask task = await(Accelerator.requestIPLocation());
    assertEquals(0, task.getStatusCode());
    Location location = (Location) task.getResult();
    assertEquals(42.3605, location.getLatitude(), 1e-9);
    assertEquals(-71.0575, location.getLongitude(), 1e-9);
    assertEquals(2500f, location.getAccuracy(), 0f);
    assertEquals(IPLocationType.FIXED, location.getExtras().getSerializable("type"));
  }

  @Test
  public void refreshPersonaThenGetLastPersona() throws Exception {
    Accelerator.setOptedIn(true);
    Accelerator.setUserId("user-1");
    assertEquals(1005, await(Accelerator.getLastPersona()).getStatusCode());

    ITask refresh = awaitWithFix(Accelerator.refreshPersona(), 42.3600, -71.0580);
    assertEquals(0, refresh.getStatusCode());
    ITask last = await(Accelerator.getLastPersona());
    assertEquals(0, last.getStatusCode());
    Persona persona = (Persona) last.getResult();
    assertEquals(PersonaSource.USER, persona.source);
    assertEquals("25-34", ((Demographic) persona.age.get(0)).value);
    assertEquals("Coffee drinker", ((Behavior) persona.behaviors.get(0)).name);
  }

  @Test
  public void aRefusedKeyAnswers1000() throws Exception {
    await(Accelerator.setKey("not-a-known-key"));
    assertEquals(1000, await(Accelerator.getCampaigns()).getStatusCode());
    assertEquals(1000, await(Accelerator.getVenueInfo(Arrays.asList(1001L))).getStatusCode());
    assertEquals(1000, await(Accelerator.requestIPLocation()).getStatusCode());
  }
}
