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
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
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

  /** Records every call; stops at the given number of errors or of locations. */
  private static final class Recorder implements WPSPeriodicLocationCallback {
    final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);
    final int errors, locations;

    Recorder(int errors, int locations) {
      this.errors = errors;
      this.locations = locations;
    }

    private WPSContinuation add(Object result, Class<?> kind, int stopAt) {
      results.add(result);
      return results.stream().filter(kind::isInstance).count() >= stopAt
          ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE;
    }

    @Override public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
      return add(location, WPSLocation.class, locations);
    }

    @Override public WPSContinuation onResult(WPSReturnCode code) {
      return add(code, WPSReturnCode.class, errors);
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
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60), ap("6C:70:9F:A1:B2:C3", -70));
    // a key needs no call to the server: the device's username is saved and the key goes with each request
    wps.setApiKey(apiKey("realm"));
    Recorder r = new Recorder(Integer.MAX_VALUE, 1);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    await(r, 60);
    assertEquals("onFinished after WPS_STOP", 0, r.finished.getCount());
    assertEquals(WPSReturnCode.WPS_OK, wps.registrationState.getStatus());
    int last = r.results.size() - 1;
    for (Object error : r.results.subList(0, last)) {
      assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, error);
    }
    LocationFix fix = (LocationFix) r.results.get(last);
    assertEquals("dravizo_network", fix.getProvider());
    assertEquals(42.3602, fix.getLatitude(), 0.0005);
    assertEquals(-71.0588, fix.getLongitude(), 0.0005);
    assertEquals(3, fix.getNAP());
  }

  /** requestTiling: tiles come with the first remote answers; then, with the server down, they locate. */
  @Test public void tilesAreDownloadedAndLocateWhenTheServerIsDown() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    final List<int[]> progress = Collections.synchronizedList(new ArrayList<>());
    wps.setApiKey(apiKey("realm"));
    wps.requestTiling(app.getCacheDir().getAbsolutePath(), 1000000, 10000000, new TilingListener() {
      @Override public WPSContinuation tilingCallback(int got, int total) {
        progress.add(new int[] { got, total });
        return WPSContinuation.WPS_CONTINUE;
      }
    });
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60), ap("6C:70:9F:A1:B2:C3", -70));
    Recorder r = new Recorder(Integer.MAX_VALUE, Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    File tiles = app.getCacheDir();
    await(() -> tiles.list().length > 0, 60);
    AndroidHost.advance(Duration.ofSeconds(2)); // its download ends
    wps.abortAll();
    assertEquals("one tile, announced before its download", "[0, 1]",
        progress.stream().map(Arrays::toString).reduce("", String::concat));

    server.stop();
    scan(ap("6C:70:9F:A1:B2:C3", -50), ap("90:E6:BA:44:55:66", -60));
    Recorder local = new Recorder(Integer.MAX_VALUE, 1);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, local);
    await(local, 60);
    LocationFix fix = (LocationFix) local.results.get(local.results.size() - 1);
    assertEquals("computed here", "dravizo_wps", fix.getProvider());
    assertEquals(42.3603, fix.getLatitude(), 0.0005);
    assertEquals(-71.0588, fix.getLongitude(), 0.0005);
  }

  @Test public void geoFenceFiresWhenPositionsCrossItUntilRemoved() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    wps.setApiKey(apiKey("realm"));
    final List<WPSGeoFence> crossed = Collections.synchronizedList(new ArrayList<>());
    GeoFenceCallback callback = (fence, location) -> {
      crossed.add(fence);
      return WPSContinuation.WPS_CONTINUE;
    };
    WPSGeoFence kept = new WPSGeoFence(42.3602, -71.0588, 200, WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 0);
    WPSGeoFence removed = new WPSGeoFence(42.3602, -71.0588, 300, WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 0);
    scan(ap("00:AA:BB:CC:DD:01", -50));
    Recorder r = new Recorder(Integer.MAX_VALUE, Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    wps.addGeoFence(kept, callback);
    WPSGeoFence.Handle handle = wps.addGeoFence(removed, callback);
    await(() -> r.results.stream().anyMatch(o -> o instanceof WPSLocation), 30);
    assertTrue("outside at first", crossed.isEmpty());

    assertEquals(WPSReturnCode.WPS_OK, wps.removeGeoFence(handle));
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60), ap("6C:70:9F:A1:B2:C3", -70));
    await(() -> !crossed.isEmpty(), 30);
    AndroidHost.advance(Duration.ofSeconds(5));
    wps.abortAll();
    assertEquals(Collections.singletonList(kept), crossed);
  }

  @Test public void abortAllStopsARunningRequest() throws Exception {
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    wps.setApiKey(apiKey("realm"));
    server.setDelay(60000);
    scan(ap("00:11:22:33:44:01", -50), ap("3C:5A:B4:10:20:30", -60));
    Recorder r = new Recorder(Integer.MAX_VALUE, Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    AndroidHost.advance(Duration.ofSeconds(3));
    wps.abortAll();
    assertEquals("onFinished", 0, r.finished.getCount());
    AndroidHost.advance(Duration.ofSeconds(3));
    assertTrue(r.results.stream().noneMatch(o -> o instanceof WPSLocation));
  }

  /** Wi-Fi of no known access point gives errors; then the serving cell alone locates. */
  @Test public void unknownAccessPointGivesErrorsUntilAKnownCellLocates() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    shadowOf(tm).setNetworkOperator("310260");
    shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    wps.setApiKey(apiKey("realm"));
    scan(ap("02:00:00:00:00:99", -50));
    Recorder r = new Recorder(Integer.MAX_VALUE, 1);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    await(() -> r.results.size() >= 3, 60);
    assertEquals(Collections.nCopies(3, WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED),
        new ArrayList<>(r.results).subList(0, 3));

    GsmCellLocation cell = new GsmCellLocation();
    cell.setLacAndCid(1234, 5678);
    shadowOf(tm).setCellLocation(cell);
    await(r, 60);
    LocationFix fix = (LocationFix) r.results.get(r.results.size() - 1);
    assertEquals(1, fix.getNCell());
    assertEquals(0, fix.getNAP());
    assertEquals(42.3575, fix.getLatitude(), 1e-6);
    assertEquals(-71.06, fix.getLongitude(), 1e-6);
    assertEquals(1200, fix.getHPE());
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
    Recorder r = new Recorder(Integer.MAX_VALUE, Integer.MAX_VALUE);
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, r);
    assertEquals(0, r.finished.getCount());
    assertEquals(Collections.singletonList(WPSReturnCode.WPS_ERROR_UNAUTHORIZED), r.results);
  }
}
