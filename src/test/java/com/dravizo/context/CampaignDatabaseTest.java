package com.dravizo.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CampaignDatabase on a real SQLite file, opened the way CampaignDatabaseHolder opens it. */
@RunWith(RobolectricTestRunner.class)
public class CampaignDatabaseTest {
  private static final double LAT = 42.3601, LON = -71.0589;
  private static final String SQUARE = "POLYGON((-71.0594 42.3597, -71.0584 42.3597,"
      + " -71.0584 42.3605, -71.0594 42.3605, -71.0594 42.3597))";
  private final Location here = new Location(LAT, LON);
  private final String tile = (String) TileUtils.tileWithNeighbors(TileUtils.tileKey(LAT, LON, 2), 2, 1).get(0);
  private CampaignDatabase db;

  @Before
  public void open() {
    Context app = RuntimeEnvironment.getApplication();
    db = new CampaignDatabase(new File(app.getDir("db", Context.MODE_PRIVATE), "campaigns.sqlite"),
        app.getDir("tmp", Context.MODE_PRIVATE));
  }

  @After
  public void close() {
    db.close();
  }

  /** Campaign "a" with an inside event, then its tile holding fence 7 with the given WKT. */
  private boolean loadTile(String wkt) {
    FilterConfig inside = new FilterConfig(1, 60, 50, 100, true, true, null);
    List<Collection<TileInfo>> needed = tileList(1);
    assertTrue(db.checkNeededTiles(needed, Collections.singletonList(
        new NamedGroup("a", "text", Collections.singletonList(inside))), new HashMap<String, List<String>>()));
    assertEquals("a new tile version is still needed", 1, needed.get(0).size());
    return db.addCampaigns(new CampaignMapsAndVenues(
        Collections.singletonList(new NamedTileList("a", Collections.singletonList(
            new GeofenceSpec(tile, 1, Collections.singletonList(7L))))),
        Collections.singleton(new FenceInfo(7, wkt, Collections.emptyList()))),
        new ArrayList<String>(), 86400, 1000);
  }

  private List<Collection<TileInfo>> tileList(int version) {
    List<Collection<TileInfo>> list = new ArrayList<Collection<TileInfo>>();
    list.add(new ArrayList<TileInfo>(Collections.singletonList(new TileInfo(tile, "a", version, 1))));
    return list;
  }

  @Test
  public void createsSchemaAndUpgradesOlderVersions() {
    assertEquals(6, db.getSchemaVersion());
    assertTrue(db.hasCampaignEventsIndex());
    db.execSql("INSERT INTO Tiles (tileID, accessTime, refreshTime) VALUES ('t', 0, 0)");
    db.execSql("PRAGMA user_version = 2");
    close();
    open();
    // steps 3 to 6 ran in order; the rebuild of Fences empties the tiles
    assertEquals(6, db.getSchemaVersion());
    assertEquals(0, db.countRows("Tiles"));
    assertEquals(0, db.countRows("A"));
  }

  @Test
  public void startsAndStopsMonitoringOneOrAllCampaigns() {
    assertTrue(db.startMonitoring("a"));
    assertFalse("already monitored", db.startMonitoring("a"));
    assertTrue(db.startMonitoring("b"));
    db.stopMonitoring("a");
    assertEquals(Collections.singletonList("b"), new ArrayList<String>(db.fetchMonitoredCampaigns()));
    assertFalse(db.fetchMonitoredAll());

    assertTrue(db.startMonitoringAll());
    assertTrue(db.fetchMonitoredAll());
    assertTrue(db.fetchMonitoredCampaigns().isEmpty());
    assertFalse("all campaigns cover it", db.startMonitoring("c"));

    assertTrue(db.stopMonitoringAll());
    assertFalse(db.fetchMonitoredAll());
    assertFalse("nothing left to stop", db.stopMonitoringAll());
  }

  @Test
  public void savesTilesAndFindsTheirFencesNearby() {
    assertTrue(loadTile(SQUARE));
    List<Collection<TileInfo>> needed = tileList(1);
    Map<String, List<String>> current = new HashMap<String, List<String>>();
    assertTrue(db.checkNeededTiles(needed, Collections.singletonList(new NamedGroup("a", null,
        Collections.singletonList(new FilterConfig(1, 60, 50, 100, true, true, null)))), current));
    assertTrue("stored version is not needed again", needed.get(0).isEmpty());
    assertEquals(Collections.singletonList(tile), current.get("a"));
    FilterConfig stored = (FilterConfig) db.fetchAllVenueData().values().iterator().next();
    assertEquals(Integer.valueOf(60), stored.timeoutMs);

    assertTrue("unmonitored campaigns are not offered", db.fetchNearbyVenues(here, 5, 100, 1000).isEmpty());
    db.startMonitoring("a");
    List venues = db.fetchNearbyVenues(here, 5, 100, 1000);
    assertEquals(1, venues.size());
    NearbyCampaignVenue venue = (NearbyCampaignVenue) venues.get(0);
    assertEquals(7, venue.venueId);
    assertEquals(0.0, venue.distance, 0.0);
    assertTrue(db.fetchNearbyVenues(new Location(LAT + 1, LON), 5, 100, 1000).isEmpty());
  }

  @Test
  public void failedBatchIsRolledBack() {
    assertFalse(loadTile("POLYGON((bad"));
    assertEquals(Integer.valueOf(0), db.measureTiles(Collections.singletonMap("a", Collections.singletonList(tile))));
    assertTrue(loadTile(SQUARE));
  }

  @Test
  public void newTileEvictsOlderOnesOverTheFenceLimitAndStaleOnesArePurged() {
    assertTrue(loadTile(SQUARE));
    db.execSql("INSERT INTO Tiles (tileID, accessTime, refreshTime) VALUES ('stale', 0, '2020-01-01 00:00:00')");
    assertTrue(db.addCampaigns(new CampaignMapsAndVenues(
        Collections.singletonList(new NamedTileList("a", Collections.singletonList(
            new GeofenceSpec("other", 1, Collections.singletonList(8L))))),
        Collections.singleton(new FenceInfo(8, SQUARE, Collections.emptyList()))),
        new ArrayList<String>(Collections.singletonList("stale")), 86400, 1));
    assertEquals("the older tile made room for the new fence", 1, db.countRows("Fences"));
    assertEquals("the stale tile is purged", 1, db.countRows("Tiles"));
  }

  @Test
  public void triggersFencesAndKeepsAndPurgesHistory() {
    assertTrue(loadTile(SQUARE));
    FenceKey key = new FenceKey(7, "a", 1);
    assertFalse("campaign not monitored", db.triggerFence(key, "sdk", Timestamp.obtain(), true));
    db.startMonitoring("a");
    assertTrue(db.triggerFence(key, "sdk", Timestamp.obtain(), true));
    assertEquals(Collections.singleton(key), db.fetchTriggeredVenueSet("sdk"));
    assertEquals("text", ((CampaignVenue) db.fetchTriggeredVenues("sdk").iterator().next()).customData);
    assertTrue("triggered fences are skipped", db.fetchClosestVenues(here, "sdk", 5, 5, 100, 1000).isEmpty());
    assertEquals(Collections.singletonList(key), db.fetchClosestVenues(here, "other", 5, 5, 100, 1000));
    assertTrue(db.setMeasurements(key, "sdk", Collections.singletonMap("k", "1")));
    assertEquals("1", db.fetchMeasurements(key, "sdk").get("k"));

    assertTrue(db.untriggerFence(key, "sdk", Timestamp.obtain(), true, true));
    assertFalse("no longer triggered", db.untriggerFence(key, "sdk", Timestamp.obtain(), true, true));
    assertTrue(db.fetchTriggeredVenueSet("sdk").isEmpty());
    assertTrue(db.recordVisit("spatial", 25.0, Timestamp.obtain(), null, "ssid", null));
    FenceCollections page = db.fetchHistory(10);
    GeofenceEvent exit = (GeofenceEvent) page.fenceHistory.iterator().next();
    assertEquals(Arrays.asList("a", "sdk", 7L, "k=1"),
        Arrays.asList(exit.campaign, exit.source, exit.geofenceId, exit.measurements));
    assertEquals("spatial", ((VenueRecord) page.historyEntries.iterator().next()).spatialId);
    assertTrue(db.isHistoryOverThreshold(3600, 2));

    // fence history may keep half of the limit, so one entry of B goes
    assertTrue(db.purgeHistoryOverLimit(3600, 1));
    assertEquals(Arrays.asList(1, 0), Arrays.asList(db.countRows("A"), db.countRows("B")));
    assertTrue(db.clearOldestHistory(1));
    assertEquals(0, db.countRows("A"));

    // emptying the tile drops its fence, and with it the trigger
    assertTrue(db.triggerFence(key, "sdk", Timestamp.obtain(), false));
    assertTrue(db.clearEmptyTiles(Collections.singletonList(tile)));
    assertEquals(0, db.countRows("Fences"));
    assertEquals(Collections.emptySet(), db.fetchTriggeredVenueSet(null));
  }
}
