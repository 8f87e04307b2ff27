package h4tmp;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.fenbetia.wps.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class WifiTmpTest {
  private static ScanResult sr(String bssid, int level) {
    ScanResult r = new ScanResult(); r.BSSID = bssid; r.SSID = "n"; r.level = level; r.frequency = 2437; r.capabilities = "[ESS]"; return r;
  }
  @Test public void wifi() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    wm.setWifiEnabled(true);
    shadowOf(wm).setScanResults(Arrays.asList(sr("00:11:22:33:44:55", -60), sr("00:11:22:33:44:66", -70)));
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    final List<Object> got = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch fin = new CountDownLatch(1);
    wps.requestPeriodicLocation(new WPSAuthentication("user","realm"), WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 1000, 0, new WPSPeriodicLocationCallback() {
      public WPSContinuation handleWPSPeriodicLocation(WPSLocation l) { got.add(l); return WPSContinuation.WPS_STOP; }
      public WPSContinuation onResult(WPSReturnCode c) { got.add(c); System.out.println("H4GOT " + c + " " + System.currentTimeMillis() % 100000); return got.size() > 2 ? WPSContinuation.WPS_STOP : WPSContinuation.WPS_CONTINUE; }
      public void onFinished() { fin.countDown(); }
    });
    for (int i = 0; i < 200 && !fin.await(50, TimeUnit.MILLISECONDS); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    System.out.println("H4END finished=" + fin.getCount() + " got=" + got);
  }
}
