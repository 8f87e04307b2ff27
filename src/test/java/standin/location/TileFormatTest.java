package standin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.cache.LocationDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tiles the location server serves are read by the engine's own tile decoder. */
@RunWith(RobolectricTestRunner.class)
public class TileFormatTest {
    private static final String REALM = "realm.example";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private List<KnownNetworks.Net> nets(String kind) throws Exception {
        List<KnownNetworks.Net> nets = new ArrayList<>();
        for (KnownNetworks.Net n : new KnownNetworks(LocationServer.DEFAULT_TABLE).all) {
            if (n.kind.equals(kind)) nets.add(n);
        }
        return nets;
    }

    private LocationDatabase load(String kind, String servedTo, String realm) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), TileWriter.build(nets(kind), servedTo));
        LocationDatabase db = LocationDatabase.create(realm, file.getPath());
        db.load();
        return db;
    }

    private static void assertAt(KnownNetworks.Net n, Location found) {
        assertNotNull(n.line, found);
        assertEquals(n.line, n.lat, found.getLatitude(), 1e-5);
        assertEquals(n.line, n.lon, found.getLongitude(), 1e-5);
    }

    @Test
    public void cellsAreFoundExactlyAndUmtsAndLteAlsoAsAdjacent() throws Exception {
        KnownNetworks.Net gsm = nets("gsm").get(0), umts = nets("umts").get(0), lte = nets("lte").get(0);
        LocationDatabase db = load("gsm", REALM, REALM);
        assertAt(gsm, db.findCellHit(GsmCellIdentity.create(gsm.mcc, gsm.mnc, gsm.ci, gsm.area)));
        assertNull(db.findCellHit(GsmCellIdentity.create(gsm.mcc, gsm.mnc, gsm.ci + 1, gsm.area)));

        db = load("umts", REALM, REALM);
        assertAt(umts, db.findTowerHit(UmtsCellIdentity.create(umts.mcc, umts.mnc, umts.ci, umts.area, -1), 0));
        UmtsCellIdentity nextUmts = UmtsCellIdentity.create(umts.mcc, umts.mnc, umts.ci + 2, umts.area, -1);
        assertNull(db.findTowerHit(nextUmts, 0));
        assertAt(umts, db.findTowerHit(nextUmts, 5));

        db = load("lte", REALM, REALM);
        assertAt(lte, db.findBeaconHit(LteCellIdentity.create(lte.mcc, lte.mnc, lte.ci, lte.area), 0));
        LteCellIdentity nextLte = LteCellIdentity.create(lte.mcc, lte.mnc, lte.ci + 2, lte.area);
        assertNull(db.findBeaconHit(nextLte, 0));
        assertAt(lte, db.findBeaconHit(nextLte, 5));
    }
}
