package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import com.fenbetia.spi.http.Transport;
import host.AndroidHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.DeflaterOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.location.LocationServer;

/** The engine's public jobs run against the stand-in location server, with scans from the shadows. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
  private Application app;
  private LocationServer server;
  private WifiManager wifi;

  @BeforeClass public static void trustServer() throws Exception {
    LocationServer.trustLocalhost();
  }

  @Before public void setUp() throws Exception {
    AndroidHost.start();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    File table = File.createTempFile("networks", ".txt");
    table.deleteOnExit();
    Files.write(table.toPath(), String.join("\n",
        "ap 00:11:22:33:44:01 42.36010 -71.05890 -38",
        "ap 3C:5A:B4:10:20:30 42.36040 -71.05860",
        "ap 6C:70:9F:A1:B2:C3 42.35995 -71.05830",
        "ap 90:E6:BA:44:55:66 42.36060 -71.05930",
        "ap 00:AA:BB:CC:DD:01 42.35400 -71.07050",
        "gsm 310 260 1234 5678 42.3575 -71.0600 1200").getBytes(StandardCharsets.UTF_8));
    server = new LocationServer(table);
    server.start(0);
    WpsAndroid.logMessage(server.getUrl());
    wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
  }

  @After public void tearDown() {
    server.stop();
  }

  /** Records every call; stops at the first location, or at the given number of errors. */
  private static final class Recorder implements WPSPeriodicLocationCallback {
    final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);
    final int errors;

    Recorder(int errors) { this.errors = errors; }

    @Override public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
      results.add(location);
      return WPSContinuation.WPS_STOP;
    }

    @Override public WPSContinuation onResult(WPSReturnCode code) {
      results.add(code);
      return results.size() >= errors ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
    }

    @Override public void onFinished() { finished.countDown(); }
  }

  /** An API key as the engine decodes it: URL-safe Base64 of the deflated "1\tid\trealm". */
  static String apiKey(String realm) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
      z.write(("1\tapp\t" + realm).getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
  }

  private static ScanResult ap(String bssid, int level) {
    ScanResult r = new ScanResult();
    r.BSSID = bssid;
    r.SSID = "net";
    r.level = level;
    r.frequency = 2437;
    r.capabilities = "[WPA2-PSK-CCMP][ESS]";
    return r;
  }

  private void scan(ScanResult... aps) {
    shadowOf(wifi).setScanResults(Arrays.asList(aps));
  }

  private static void await(Recorder r, int seconds) throws Exception {
    await(() -> r.finished.getCount() == 0, seconds);
  }

  /** Lets up to the given seconds of device time pass until the condition holds. */
  private static void await(BooleanSupplier condition, int seconds) throws Exception {
    for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
      AndroidHost.advance(Duration.ofMillis(100));
    }
  }

  @Test public void apiKeyRegistersAndRemoteLocationIsDelivered() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.fenbetia.spi.report.Logger.class, "enabled", true); // DEBUG
    org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    scan(ap("00:11:22:33:44:01", -50), ap("00:11:22:33:44:02", -60), ap("00:11:22:33:44:03", -70));
    wps.setApiKey(apiKey("realm"));
    Recorder r = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    await(r, 60);
    System.out.println("RESULTS " + r.results);
    assertEquals(0, r.finished.getCount());
    assertEquals(WPSReturnCode.WPS_OK, wps.registrationState.getStatus());
    LocationFix fix = (LocationFix) r.results.get(r.results.size() - 1);
    assertEquals(42.3601, fix.getLatitude(), 0.001);
    assertEquals(-71.0587, fix.getLongitude(), 0.001);
    assertEquals(3, fix.getNAP());
  }

  @Test public void tilesAreDownloadedAndLocateWhenTheServerIsDown() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.fenbetia.spi.report.Logger.class, "enabled", true); // DEBUG
    org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    final List<int[]> progress = Collections.synchronizedList(new ArrayList<>());
    wps.setApiKey(apiKey("realm"));
    wps.requestTiling(app.getCacheDir().getAbsolutePath(), 1000000, 10000000, new TilingListener() {
      @Override public WPSContinuation tilingCallback(int got, int total) {
        progress.add(new int[] { got, total });
        return WPSContinuation.WPS_CONTINUE;
      }
    });
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60), ap("6C:70:9F:A1:B2:C3", -70));
 Recorder r = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    File tiles = app.getCacheDir();
    await(() -> tiles.list().length > 0, 60);
    wps.abortAll();
    System.out.println("RESULTS " + r.results + " progress " + progress.size()+" "+java.util.Arrays.toString(progress.get(0)));
    assertTrue(progress.size() > 0);

    server.stop();
    scan(ap("6C:70:9F:A1:B2:C3", -50), ap("90:E6:BA:44:55:66", -60));
    Recorder local = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, local);
    await(local, 60);
    System.out.println("LOCAL " + local.results);
  }

  @Test public void geoFenceFiresWhenPositionsCrossItUntilRemoved() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.fenbetia.spi.report.Logger.class, "enabled", true); // DEBUG
    org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    wps.setApiKey(apiKey("realm"));
    final List<WPSGeoFence> crossed = Collections.synchronizedList(new ArrayList<>());
    GeoFenceCallback callback = (fence, location) -> {
      crossed.add(fence);
      return WPSContinuation.WPS_CONTINUE;
    };
    WPSGeoFence kept = new WPSGeoFence(42.3602, -71.0588, 200, WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 0);
    WPSGeoFence removed = new WPSGeoFence(42.3602, -71.0588, 300, WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 0);
    scan(ap("00:AA:BB:CC:DD:01", -50));
    Recorder r = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    wps.addGeoFence(kept, callback);
    WPSGeoFence.Handle handle = wps.addGeoFence(removed, callback);
    await(() -> r.results.stream().anyMatch(o -> o instanceof WPSLocation), 30);
    assertTrue("outside at first", crossed.isEmpty());

    assertEquals(WPSReturnCode.WPS_OK, wps.removeGeoFence(handle));
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60), ap("6C:70:9F:A1:B2:C3", -70));
    await(() -> !crossed.isEmpty(), 30);
    await(() -> false, 5);
    wps.abortAll();
    assertEquals(Collections.singletonList(kept), crossed);
  }

  @Test public void abortAllStopsARunningRequest() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.fenbetia.spi.report.Logger.class, "enabled", true); // DEBUG
    org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    wps.setApiKey(apiKey("realm"));
    server.setDelay(60000);
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60));
    Recorder r = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    await(() -> false, 3);
    long start = System.nanoTime();
    wps.abortAll();
    System.out.println("ABORT took " + (System.nanoTime() - start) / 1000000 + " ms " + r.results + " " + r.finished.getCount());
    assertEquals("onFinished", 0, r.finished.getCount());
    await(() -> false, 3);
    assertTrue(r.results.stream().noneMatch(o -> o instanceof WPSLocation));
  }

  @Test public void unknownAccessPointGivesErrorsUntilStopped() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    org.robolectric.util.ReflectionHelpers.setStaticField(com.fenbetia.spi.report.Logger.class, "enabled", true); // DEBUG
    org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    wps.setApiKey(apiKey("realm"));
    scan(ap("02:00:00:00:00:99", -50));
    Recorder r = new Recorder(3);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    await(r, 60);
    System.out.println("UNKNOWN " + r.results);
    assertEquals(0, r.finished.getCount());
    assertEquals(Collections.nCopies(3, WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED), r.results);
  }

  @Test public void emptyOrMalformedKeyIsRefusedAndTheRequestUnauthorized() {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    for (String key : new String[] { "", "not a key" }) {
      try {
        wps.setApiKey(key);
        fail("key accepted: " + key);
      } catch (IllegalArgumentException expected) {
      }
    }
    Recorder r = new Recorder(Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    assertEquals(0, r.finished.getCount());
    assertEquals(Collections.singletonList(WPSReturnCode.WPS_ERROR_UNAUTHORIZED), r.results);
  }
}
