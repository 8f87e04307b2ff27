package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import com.fenbetia.spi.cell.CellAdapter;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.util.EventSink;
import com.fenbetia.util.EventSource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The serving cell reported by the telephony service becomes a cell reading for the engine. */
@RunWith(RobolectricTestRunner.class)
public class CellAdapterTest {

    private static GsmCellLocation cellLocation(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    /** Lets the adapter's initial latency and update delay pass on its background thread. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(BackgroundHandler.getLooper()).idle();
    }

    @Test public void servingCellBecomesReading() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                       Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadowTm = shadowOf(tm);
        shadowTm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowTm.setNetworkOperator("310260");
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);

        CellAdapter cell = CellAdapter.create(new ContextHolder(app));
        final AtomicInteger offers = new AtomicInteger();
        cell.attach(new EventSink() {
            @Override public void offer(EventSource from) { offers.incrementAndGet(); }
        });
        cell.start();
        settle();
        shadowTm.setCellLocation(cellLocation(1234, 5678));
        settle();

        assertTrue(offers.get() >= 1);
        List<CellReading> cells = new ArrayList<>();
        cell.updateNeighbors(cells);
        assertEquals(1, cells.size());
        GsmCellIdentity gsm = (GsmCellIdentity) cells.get(0).getCell();
        assertEquals(GsmCellIdentity.create(310, 260, 5678, 1234), gsm);
        assertEquals(1234, gsm.getLac()); // read as <lac> and <ci> by the location request
        assertEquals(5678, gsm.getCid());
        assertEquals(-100, cells.get(0).getSignalDbm());

        // on a UMTS network the same location is a UMTS cell; the GSM one is handed out once more
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowTm.setCellLocation(cellLocation(1234, 0x123456));
        settle();
        cells.clear();
        cell.updateNeighbors(cells);
        assertEquals(2, cells.size());
        assertEquals(UmtsCellIdentity.create(310, 260, 0x123456, 1234, -1), cells.get(0).getCell());
        assertEquals(GsmCellIdentity.create(310, 260, 5678, 1234), cells.get(1).getCell());
        cell.stop();
    }

    @Test public void lteCellInfoOnCdmaPhoneBecomesReading() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                       Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager shadowTm = shadowOf(tm);
        shadowTm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        CellAdapter cell = CellAdapter.create(new ContextHolder(app));
        final AtomicInteger offers = new AtomicInteger();
        cell.attach(new EventSink() {
            @Override public void offer(EventSource from) { offers.incrementAndGet(); }
        });
        cell.start();
        settle();
        shadowTm.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
            .setRegistered(true).setTimeStampNanos(1000)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                                 .setCi(0x1234567).setTac(12345).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
            .build()));
        settle();

        assertEquals(1, offers.get());
        List<CellReading> cells = new ArrayList<>();
        cell.updateNeighbors(cells);
        assertEquals(1, cells.size());
        assertEquals(LteCellIdentity.create(310, 260, 0x1234567, 12345), cells.get(0).getCell());
        assertEquals(-95, cells.get(0).getSignalDbm());
        cell.stop();
    }
}
