package com.fenbetia.wps.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.cache.LookupCache.ApType;
import com.fenbetia.wps.cache.LookupCache.ResultList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.location.KnownNetworks;
import standin.location.KnownNetworks.Net;
import standin.location.TileWriter;

@RunWith(RobolectricTestRunner.class)
public class TileLookupTest {
    private static final String REALM = "tiles.example";
    private static final long AP1 = 0x001122334455L, AP2 = 0x001122000010L, AP3 = 0x00AABB000001L;
    private static final int NEVER = 0xFFFF;
    private static final GsmCellIdentity GSM1 = GsmCellIdentity.create(310, 260, 1234, 56);
    private static final GsmCellIdentity GSM2 = GsmCellIdentity.create(310, 410, 99, 7);
    private static final UmtsCellIdentity UMTS = UmtsCellIdentity.create(310, 260, 6789, 2345, -1);
    private static final LteCellIdentity LTE = LteCellIdentity.create(310, 410, 81234, 7000);

    /** A fine table, a venue table of two venues, and GSM, UMTS and LTE cell tables. */
    private static final Map<Integer, Map<Long, List<Net>>> TABLES = Map.of(
            0, Map.of(0L, nets("ap 001122334455 42.36 -71.06 -28", "ap 001122000010 42.37 -71.05 -10",
                    "ap 00AABB000001 42.35 -71.07 -49")),
            2, Map.of(100L, nets("ap 001122334455 42.36 -71.06 -28"), 200L, nets("ap 00AABB000001 42.35 -71.07 -28")),
            5, Map.of(0L, nets("gsm 310 260 56 1234 42.30 -71.00", "gsm 310 410 7 99 42.31 -71.01")),
            6, Map.of(0L, nets("umts 310 260 2345 6789 42.362 -71.055")),
            7, Map.of(0L, nets("lte 310 410 7000 81234 42.359 -71.064")));

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static List<Net> nets(String... lines) {
        return Arrays.stream(lines).map(KnownNetworks::parse).collect(Collectors.toList());
    }

    private File tile(String name, int expiryDays) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), TileWriter.build(TABLES, REALM, expiryDays));
        return file;
    }

    private static MacAddress mac(long address) {
        return new MacAddress(String.format("%012X", address));
    }

    private static AccessPointRecord scanned(long address) {
        return new AccessPointRecord(mac(address), 6, System.currentTimeMillis(), Timestamp.obtain(), "ap");
    }

    @Test
    public void lookupCacheFindsScannedApsAndCellsInTile() throws IOException {
        LookupCache cache = new LookupCache(new WPSAuthentication("", "user", REALM), 2);
        LocationDatabase file = cache.addFile(0, tile("a.dat", NEVER).getPath());
        assertNotNull(file);

        Map<LocationDatabase, HitCollection> aps = cache.lookupAps(
                Arrays.asList(scanned(AP1), scanned(0x001122334456L)), new ArrayList(), false,
                EnumSet.of(ApType.AP));
        assertEquals(1, aps.get(file).getHits().size());
        Hit hit = aps.get(file).getHits().get(0);
        assertEquals(mac(AP1), hit.getCell());
        assertEquals(42.36, hit.getLatitude(), 1e-4);
        assertEquals(-71.06, hit.getLongitude(), 1e-4);
        assertEquals(28, hit.getSignal().intValue());
        assertEquals(0.5, hit.getWeight(), 1e-9);

        Map<LocationDatabase, ResultList> cells = cache.lookupCells(
                Arrays.asList(new CellReading(GSM1, 0, -70, System.currentTimeMillis(), Timestamp.obtain())),
                new ArrayList());
        Observation obs = (Observation) cells.get(file).get(0);
        assertEquals(GSM1, obs.getCell());
        assertEquals(42.30, obs.getLatitude(), 1e-4);
        assertEquals(-71.00, obs.getLongitude(), 1e-4);
    }

    @Test
    public void tileAnswersHitsMissesVenuesAndCells() throws IOException {
        LocationDatabase db = LocationDatabase.create(REALM, tile("b.dat", NEVER).getPath());
        db.load();
        Hit last = db.findWifiHit(mac(AP3));
        assertEquals(42.35, last.getLatitude(), 1e-4);
        assertEquals(49, last.getSignal().intValue());
        assertNotNull(db.findWifiHit(mac(AP2)));
        assertNull(db.findWifiHit(mac(0x001122334456L)));  // known OUI, unknown AP
        assertNull(db.findWifiHit(mac(0x00CCDD334455L)));  // unknown OUI
        assertNull(db.findWifiFallback(mac(AP1)));  // the tile has no user table

        // a venue match reports the venue of its own block, also once that block moved to the front
        assertEquals(200, db.getPosition(mac(AP3)).second);
        assertEquals(100, db.getPosition(mac(AP1)).second);
        assertEquals(QualifiedLocation.Quality.VENUE, ((Hit) db.getPosition(mac(AP3)).first).getQuality());

        assertEquals(42.31, db.findCellHit(GSM2).getLatitude(), 1e-4);
        assertNull(db.findCellHit(GsmCellIdentity.create(310, 410, 98, 7)));
        assertNull(db.findCellHit(GsmCellIdentity.create(311, 410, 99, 7)));

        // UMTS and LTE cells are found exactly, and as a neighbour only within the tolerance asked for
        assertEquals(42.362, db.findTowerHit(UMTS, 0).getLatitude(), 1e-5);
        UmtsCellIdentity nextUmts = UmtsCellIdentity.create(310, 260, 6791, 2345, -1);
        assertNull(db.findTowerHit(nextUmts, 0));
        assertEquals(-71.055, db.findTowerHit(nextUmts, 5).getLongitude(), 1e-5);
        assertEquals(42.359, db.findBeaconHit(LTE, 0).getLatitude(), 1e-5);
        LteCellIdentity nextLte = LteCellIdentity.create(310, 410, 81236, 7000);
        assertNull(db.findBeaconHit(nextLte, 0));
        assertEquals(-71.064, db.findBeaconHit(nextLte, 5).getLongitude(), 1e-5);
    }

    @Test
    public void tileOfAnotherRealmOrPastItsExpiryIsRefused() throws IOException {
        File good = tile("c.dat", NEVER);
        assertRefused(LocationDatabase.create("other.example", good.getPath()), "bad footer");

        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertRefused(LocationDatabase.create(REALM, tile("d.dat", today - 1).getPath()), "tile is expired");
        LocationDatabase lastDay = LocationDatabase.create(REALM, tile("e.dat", today).getPath());
        lastDay.load();
        assertNotNull(lastDay.findWifiHit(mac(AP1)));
    }

    private static void assertRefused(LocationDatabase db, String message) throws IOException {
        try {
            db.load();
            fail("loaded");
        } catch (LookupException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
