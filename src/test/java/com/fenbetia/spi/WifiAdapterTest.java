package com.fenbetia.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.util.EventSink;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wi-Fi scan results become AccessPointRecords, as the engine's scan loop reads them. */
@RunWith(RobolectricTestRunner.class)
public class WifiAdapterTest {

    private static ScanResult scanResult(String bssid, String ssid, int level, int frequency, String capabilities) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = ssid;
        r.level = level;
        r.frequency = frequency;
        r.capabilities = capabilities;
        return r;
    }

    @Test public void scanResultsBecomeAccessPointRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
            scanResult("00:11:22:33:44:55", "home", -60, 2437, "[WPA2-PSK-CCMP][ESS]"),
            scanResult("66:77:88:99:aa:bb", "party", -70, 2412, "[IBSS]")));

        WifiAdapter wifi = WifiAdapter.create(new ContextHolder(context));
        final List<Object> offers = new ArrayList<>();
        wifi.attach(new EventSink() {
            @Override public void offer(com.fenbetia.util.EventSource from) { offers.add(from); }
        });
        wifi.start();
        assertTrue(wifi.isEnabled());
        assertTrue("scan should start", wifi.isAvailable());

        // the platform answers the scan with SCAN_RESULTS_AVAILABLE_ACTION
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, offers.size());
        List<AccessPointRecord> aps = new ArrayList<>();
        assertTrue(wifi.pollScan(aps));
        assertEquals(1, aps.size()); // the ad-hoc network is dropped
        AccessPointRecord ap = aps.get(0);
        assertEquals("001122334455", ap.getMacAddress().toString()); // digits only
        assertEquals("home", ap.getSsid());
        assertEquals(-60, ap.getRssi());
        assertEquals(2437, ap.getFrequency());

        // records are handed out once
        aps.clear();
        assertFalse(wifi.pollScan(aps));
        assertTrue(aps.isEmpty());
        wifi.close();
        assertFalse(wifi.isEnabled());
    }
}
