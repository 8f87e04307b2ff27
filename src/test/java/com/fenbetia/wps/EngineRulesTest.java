package com.fenbetia.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.spi.wifi.MacAddressed;
import android.os.SystemClock;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.cache.Hit;
import com.fenbetia.wps.cache.QualifiedLocation.Quality;
import com.fenbetia.wps.fixes.LocationSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the location engine rests on, fed with given scans, fixes and access points. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
  private static final String[] MACS = {"0a1b2c3d4e5f", "112233445566", "a0b0c0d0e0f0"};

  private static AccessPointRecord ap(String mac, int rssi, Timestamp seen) {
    return new AccessPointRecord(new MacAddress(mac), rssi, System.currentTimeMillis(), seen, "net");
  }

  private static LocationFix fix(double lat, double lon, int nsat, Timestamp when) {
    LocationFix f = new LocationFix();
    f.setLatitude(lat);
    f.setLongitude(lon);
    f.setNSat(nsat);
    f.setHPE(20);
    f.setTimestamp(when);
    return f;
  }

  @Test
  public void locationSetCollapsesRepeatsAndKeepsOnlyGpsSeenWithScans() {
    Timestamp scan = Timestamp.before(120000);
    List<Object> wifi = Arrays.asList(ap(MACS[0], -50, scan), ap(MACS[0], -60, Timestamp.before(119000)),
        ap(MACS[1], -70, scan));
    LocationFix matched = fix(45, 7, 5, Timestamp.before(121000));
    LocationFix sameTime = fix(45.1, 7.1, 5, matched.getTimestamp());
    LocationFix fewSatellites = fix(45, 7, 1, Timestamp.before(120500));
    LocationFix unseen = fix(46, 8, 5, Timestamp.obtain());

    LocationSet set = new LocationSet(wifi, Collections.emptyList(),
        Arrays.asList(matched, sameTime, fewSatellites, unseen), null);

    assertEquals("one record per MAC", 2, set.getWifi().size());
    assertEquals("one fix per timestamp, seen by a scan, with enough satellites", 1, set.getGps().size());
    assertEquals(45, ((LocationFix) set.getGps().get(0)).getLatitude(), 0.2);
    assertSame("the newest fix is the best one even when pruned", unseen, set.getBestGps());

    LocationSet noScans = new LocationSet(Collections.emptyList(), Collections.emptyList(),
        Arrays.asList(unseen), null);
    assertTrue(noScans.getGps().isEmpty());
    assertSame(unseen, noScans.getBestGps());
  }

  @Test
  public void stationaryDetectorTellsSteadyFromChangingScans() {
    StationaryDetector steady = new StationaryDetector();
    StationaryDetector moving = new StationaryDetector();
    for (int i = 0; i < 5; i++) {
      Timestamp now = Timestamp.obtain();
      List<AccessPointRecord> same = new ArrayList<>();
      List<AccessPointRecord> changing = new ArrayList<>();
      for (int k = 0; k < 3; k++) {
        same.add(ap(MACS[k], -60, now));
        // new APs each scan, and the one kept swings by 20 dB
        changing.add(ap(String.format("%012x", 0x100000L * (i * 3 + k + 1)), -60, now));
      }
      changing.set(0, ap(MACS[0], i % 2 == 0 ? -40 : -80, now));
      steady.update(same, null, now, null);
      moving.update(changing, null, now, null);
      SystemClock.sleep(1000);
    }
    assertTrue(steady.isBaseReady());
    assertTrue(steady.isStationary());
    assertTrue(moving.isBaseReady());
    assertFalse(moving.isStationary());
  }

  @Test
  public void smoothingAveragesRecentFixesByModeAndBlendsSpeed() {
    LocationFix prev = fix(45.0, 7.0, 5, Timestamp.obtain());

    // stationary: equal weights over the fixes within the filter length; the old one is left out
    LocationSmoother smoother = smootherWithHistory(0);
    LocationFix out = prev.clone();
    smoother.smoothLocation(prev, out);
    assertEquals(45.001, out.getLatitude(), 1e-9);
    assertEquals(7.001, out.getLongitude(), 1e-9);
    // 1.5 m/s is below the default stationary bound of 8 km/h, so it smooths the same way
    out = prev.clone();
    smootherWithHistory(1.5).smoothLocation(prev, out);
    assertEquals(45.001, out.getLatitude(), 1e-9);

    // moving (10 m/s): over 8 s the 4 s old fix weighs 4 + 2 and the new one 0 + 2
    smoother = smootherWithHistory(10);
    out = prev.clone();
    smoother.smoothLocation(prev, out);
    assertEquals(45.0 + 0.002 * 6 / 8, out.getLatitude(), 1e-9);

    // speed: forgetting factor 0.88 between the new speed and the secondary's
    prev.setSpeed(5);
    out = prev.clone();
    smoother.smoothSpeed(prev, out);
    assertEquals(5 * 0.88 + 10 * 0.12, out.getSpeed(), 1e-9);
  }

  private static LocationSmoother smootherWithHistory(double secondarySpeed) {
    LocationCache history = new LocationCache(60000);
    LocationFix old = fix(50, 10, 5, Timestamp.before(30000));
    LocationFix recent = fix(45.002, 7.002, 5, Timestamp.before(4000));
    LocationFix secondary = recent.clone();
    secondary.setSpeed(secondarySpeed);
    history.put(old, old);
    history.put(recent, secondary);
    return new LocationSmoother(new StationaryDetector(), history);
  }

  @Test
  public void estimatorWeightsAccessPointsByGroupOrBySignal() {
    Timestamp now = Timestamp.obtain();
    double[][] where = {{45.0, 7.0}, {45.0004, 7.0}, {45.0, 7.0006}};
    int[] rssi = {-80, -40, -80};
    // hits keep signal (group size) in 18..49 and weight (spread) in 1/6..1/2
    int[] groupSize = {20, 18, 18};
    double[] spread = {0.3, 0.5, 0.5};
    List<Object> scanned = new ArrayList<>();
    List<Object> located = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      scanned.add(ap(MACS[i], rssi[i], now));
      located.add(new Hit(new MacAddress(MACS[i]), where[i][0], where[i][1], groupSize[i], spread[i],
          Quality.HQ));
    }
    Collections.sort(scanned, MacAddressed.BY_MAC);
    Collections.sort(located, MacAddressed.BY_MAC);
    WpsLocationEstimator estimator =
        new WpsLocationEstimator(new StationaryDetector(), new LocationCache(60000));

    // tracking: a large tight group weighs 6, a smallest widest one 0.4
    Pair result = estimator.calculateLocation(null, scanned, located, now, false);
    assertEquals(WPSReturnCode.WPS_OK, result.first);
    LocationFix f = (LocationFix) result.second;
    assertEquals((6 * 45.0 + 0.4 * 45.0004 + 0.4 * 45.0) / 6.8, f.getLatitude(), 1e-9);
    assertEquals((6 * 7.0 + 0.4 * 7.0 + 0.4 * 7.0006) / 6.8, f.getLongitude(), 1e-9);
    assertEquals(3, f.getNAP());

    // one shot (booster): 10^(rssi/40) / spread, so the strong AP leads
    f = (LocationFix) estimator.calculateLocation(null, scanned, located, now, true).second;
    double w0 = 0.01 / 0.3, w1 = 0.1 / 0.5, w2 = 0.01 / 0.5;
    assertEquals((w0 * 45.0 + w1 * 45.0004 + w2 * 45.0) / (w0 + w1 + w2), f.getLatitude(), 1e-9);

    // scanned APs that no hit locates give no location; no scan at all says so
    assertEquals(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
        estimator.calculateLocation(null, scanned, new ArrayList<>(), now, false).first);
    Pair none = estimator.calculateLocation(null, new ArrayList<>(), located, now, false);
    assertEquals(WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE, none.first);
    assertNull(none.second);
  }

  @Test
  public void remoteCacheAnswersACellOnlyScanFromEntriesSharingItsCellOnly() {
    Timestamp now = Timestamp.obtain();
    List<Object> cell = Arrays.asList(
        new CellReading(new GsmCellIdentity(310, 260, 5678, 1234), 0, -70, 0, now));
    LocationSet cellOnly = new LocationSet(Collections.emptyList(), cell);
    LocationCache2 cache = new LocationCache2(10);
    LocationFix elsewhere = fix(45, 7, 0, now);
    elsewhere.setNAP(2);
    cache.recordLocation(new LocationSet(Arrays.asList(ap(MACS[0], -40, now), ap(MACS[1], -60, now)),
        Collections.emptyList()), Pair.of(WPSReturnCode.WPS_OK, elsewhere));
    assertEquals("an entry without the cell", WPSReturnCode.WPS_ERROR,
        cache.locateWithDefaults(cellOnly).first);

    LocationFix here = fix(46, 8, 0, now);
    here.setNAP(1);
    cache.recordLocation(new LocationSet(Arrays.asList(ap(MACS[2], -50, now)), cell),
        Pair.of(WPSReturnCode.WPS_OK, here));
    Pair hit = cache.locateWithDefaults(cellOnly);
    assertEquals(WPSReturnCode.WPS_OK, hit.first);
    assertEquals(46, ((LocationFix) hit.second).getLatitude(), 1e-9);
    assertEquals("its access points dropped", 0, ((LocationFix) hit.second).getNAP());
  }
}
