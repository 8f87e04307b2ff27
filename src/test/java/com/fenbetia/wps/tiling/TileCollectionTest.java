package com.fenbetia.wps.tiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.cache.LookupCache.ApType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.location.KnownNetworks;
import standin.location.TileWriter;

@RunWith(RobolectricTestRunner.class)
public class TileCollectionTest {
    private static final String REALM = "tiles.example";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An AP tile named id_version holding one access point. */
    private Tile tile(String id, int version, long mac) throws IOException {
        File file = new File(tmp.getRoot(), id + "_" + version + ".dat");
        Files.write(file.toPath(), TileWriter.build(
                Collections.singletonList(KnownNetworks.parse(String.format("ap %012X 42.36 -71.06", mac))), REALM));
        return Tile.fromFile(file);
    }

    private static List<AccessPointRecord> scan(long mac) {
        return Collections.singletonList(new AccessPointRecord(
                new MacAddress(String.format("%012X", mac)), 6, 0L, Timestamp.obtain(), "ap"));
    }

    private static Tile lookup(TileCollection tiles, long mac, HitCollection hits) {
        return tiles.lookupAndSelect(scan(mac), hits, false, EnumSet.of(ApType.AP), false);
    }

    @Test
    public void tilesAreAddedReplacedAndEvicted() throws IOException {
        Tile first = tile("12", 1, 0x001122000001L);
        TileCollection tiles = new TileCollection(new WPSAuthentication("", "user", REALM), 2 * first.getSize(), 4);
        tiles.addTile(0, first, Timestamp.obtain());
        HitCollection hits = new HitCollection();
        assertEquals(first, lookup(tiles, 0x001122000001L, hits));
        assertEquals(1, hits.size());

        // a newer version replaces the tile and its file
        Tile newer = tile("12", 2, 0x001122000002L);
        tiles.addTile(0, newer, Timestamp.obtain());
        assertEquals(Arrays.asList(newer), tiles.getTiles(first));
        assertFalse(new File(first.getFilePath()).exists());
        assertNull(lookup(tiles, 0x001122000001L, new HitCollection()));
        assertEquals(newer, lookup(tiles, 0x001122000002L, new HitCollection()));

        // an older or narrower overlapping tile loses and its file is dropped
        Tile narrower = tile("123", 1, 0x001122000003L);
        tiles.addTile(1, narrower, Timestamp.obtain());
        assertEquals(Arrays.asList(newer), tiles.getTiles(narrower));
        assertFalse(new File(narrower.getFilePath()).exists());

        // over the size quota the least valued tile goes: the main tile and the lower index stay
        Tile second = tile("13", 1, 0x001122000004L);
        Tile third = tile("14", 1, 0x001122000005L);
        tiles.addTile(1, second, Timestamp.obtain());
        tiles.addTile(2, third, Timestamp.obtain());
        assertEquals(newer, tiles.getBestTile(newer));
        assertEquals(second, tiles.getBestTile(second));
        assertNull(tiles.getBestTile(third));
        assertFalse(new File(third.getFilePath()).exists());
        assertTrue(new File(second.getFilePath()).exists());
    }

    @Test
    public void unreadableTileIsNotAdded() throws IOException {
        Tile good = tile("12", 1, 0x001122000001L);
        TileCollection tiles = new TileCollection(new WPSAuthentication("", "user", "other.example"), 1 << 20, 4);
        tiles.addTile(0, good, Timestamp.obtain());
        assertNull(tiles.getBestTile(good));
        assertFalse(new File(good.getFilePath()).exists());
    }
}
