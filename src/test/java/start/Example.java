package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.dravizo.context.Accelerator;
import com.dravizo.context.CampaignVenue;
import com.dravizo.task.ITask;
import com.fenbetia.config.Config;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.PeriodicLocationRequest;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSLocation;
import com.fenbetia.wps.WPSPeriodicLocationCallback;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WPSStreetAddressLookup;
import com.fenbetia.wps.WpsAndroid;

import host.AndroidHost;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.location.LocationServer;
import standin.venue.VenueServer;

/**
 * The host app's part (its C# side, absent here): calls the SDKs' public API on the input and prints
 * each result as it comes. Every value printed is computed by the project's code; this class only
 * reads the input, plays the device's radios and the user's grants, and waits.
 */
final class Example {
  /** Device time the example waits for a result at most, and stays at a place by default. */
  private static final int WAIT_SECONDS = 90;
  private static final int STAY_SECONDS = 30;

  private final PrintStream out;
  /** The engine's results already printed at the current place: each is printed once a place. */
  private final Set<String> shown = ConcurrentHashMap.newKeySet();
  private final Application app = RuntimeEnvironment.getApplication();

  private Example(PrintStream out) {
    this.out = out;
  }

  static void run(File input, PrintStream out) throws Exception {
    new Example(out).run(Input.read(input));
  }

  /** The input file: key, fences, campaigns, venue ids, radius, and the places of the device's way. */
  static final class Input {
    String key = "";
    final List<String[]> fences = new ArrayList<>();
    final List<String> campaigns = new ArrayList<>();
    final List<Long> venues = new ArrayList<>();
    int nearby = 100;
    final Map<String, List<String[]>> places = new LinkedHashMap<>();
    final Map<String, Integer> stays = new LinkedHashMap<>();

    static Input read(File file) throws Exception {
      Input in = new Input();
      List<String[]> place = null;
      for (String line : Files.readAllLines(file.toPath())) {
        String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
        switch (f[0]) {
          case "": break;
          case "key": in.key = f.length > 1 ? f[1] : ""; break;
          case "fence": in.fences.add(f); break;
          case "campaign": in.campaigns.add(f[1]); break;
          case "venue": in.venues.add(Long.parseLong(f[1])); break;
          case "nearby": in.nearby = Integer.parseInt(f[1]); break;
          case "place":
            in.places.put(f[1], place = new ArrayList<>());
            in.stays.put(f[1], f.length > 2 ? Integer.parseInt(f[2]) : STAY_SECONDS);
            break;
          case "ap": case "cell": place.add(f); break;
          default: throw new IllegalArgumentException("unknown input line: " + line);
        }
      }
      return in;
    }
  }

  private void run(Input in) throws Exception {
    // The device and its user: location granted, Wi-Fi on, the host's job scheduler and alarms.
    AndroidHost.start();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.FOREGROUND_SERVICE);
    app.getSystemService(WifiManager.class).setWifiEnabled(true);

    LocationServer.trustLocalhost();
    LocationServer locationServer = new LocationServer();
    locationServer.start(0);
    VenueServer venueServer = new VenueServer();
    venueServer.start(0);
    Config.getAll().put("LocationServerUrl", locationServer.getUrl());
    Config.getAll().put("AcceleratorServerUrl", venueServer.getServerSetting());
    // The venue SDK's location updates every few seconds, not minutes: its engine waits in real
    // time, and here device time runs far ahead of it.
    Config.getAll().put("BackgroundPeriod", "4");
    Config.getAll().put("RefreshPeriod", "2");
    out.println("stand-in servers: " + locationServer.getUrl() + ", " + venueServer.getServerSetting());

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<?> activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);
    activity.setup();
    out.println("launched " + launch.getComponent().getClassName());

    locationEngine(in, locationServer);
    venueSdk(in);

    activity.pause().stop().destroy();
    out.println("closed " + launch.getComponent().getClassName());
    locationServer.stop();
    venueServer.stop();
  }

  private void locationEngine(Input in, LocationServer server) throws Exception {
    out.println("== location engine " + WpsAndroid.abortLocationUpdates() + " (each result printed once a place)");
    PeriodicLocationRequest wps = new PeriodicLocationRequest(app);
    WpsAndroid.logMessage(server.getUrl());
    try {
      wps.setApiKey(in.key);
      out.println("setApiKey: key set");
    } catch (IllegalArgumentException e) {
      out.println("setApiKey: refused (" + e.getMessage() + ")");
    }
    File tiles = new File(app.getFilesDir(), "tiles");
    tiles.mkdirs();
    wps.requestTiling(tiles.getPath(), 1000000, 10000000,
        (got, total) -> {
          out.println("tiling: " + got + " of " + total + " tiles");
          return WPSContinuation.WPS_CONTINUE;
        });
    List<WPSGeoFence.Handle> handles = new ArrayList<>();
    for (String[] f : in.fences) {
      GeoFenceCallback crossed = (fence, location) -> {
        out.println("fence " + f[1] + " " + fence.getType() + " at " + position(location));
        return WPSContinuation.WPS_CONTINUE;
      };
      handles.add(wps.addGeoFence(new WPSGeoFence(Double.parseDouble(f[2]), Double.parseDouble(f[3]),
          Integer.parseInt(f[4]), WPSGeoFence.Type.WPS_GEOFENCE_ENTER, 0), crossed));
    }

    AtomicInteger finished = new AtomicInteger();
    wps.requestPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP, 10000, 0,
        new WPSPeriodicLocationCallback() {
          @Override public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) {
            once("position " + position(location));
            return WPSContinuation.WPS_CONTINUE;
          }

          @Override public WPSContinuation onResult(WPSReturnCode code) {
            once("location result " + code);
            return WPSContinuation.WPS_CONTINUE;
          }

          @Override public void onFinished() {
            out.println("location request finished");
            finished.incrementAndGet();
          }
        });
    for (Map.Entry<String, List<String[]>> place : in.places.entrySet()) {
      out.println("-- at " + place.getKey());
      shown.clear();
      see(place.getValue());
      stay(in.stays.get(place.getKey()));
    }
    for (WPSGeoFence.Handle h : handles) {
      out.println("removeGeoFence: " + wps.removeGeoFence(h));
    }
    wps.abortAll();
    await(() -> finished.get() > 0);
    out.println("abortAll: done");
  }

  private void venueSdk(Input in) throws Exception {
    out.println("== venue SDK " + Accelerator.getVersion());
    Accelerator.init(app);
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (Accelerator.hasError(intent)) {
          out.println("ACCELERATOR_EVENT error " + Accelerator.getErrorCode(intent));
        } else {
          out.println("ACCELERATOR_EVENT " + (Accelerator.getCampaignVenueTransition(intent)
              == CampaignVenue.CAMPAIGN_VENUE_TRANSITION_ENTER ? "enter " : "exit ")
              + Accelerator.getTriggeringCampaignVenue(intent));
        }
      }
    }, new IntentFilter("com.dravizo.context.ACCELERATOR_EVENT"), Context.RECEIVER_NOT_EXPORTED);

    try {
      print("setKey", Accelerator.setKey(in.key));
    } catch (IllegalArgumentException e) {
      out.println("setKey: refused (" + e.getMessage() + ")");
    }
    Accelerator.setOptedIn(true);
    print("isOptedIn", Accelerator.isOptedIn());
    Accelerator.setUserId("example-user");
    print("getCampaigns", Accelerator.getCampaigns());
    for (String c : in.campaigns) {
      print("startMonitoring " + c, c.equals("all") ? Accelerator.startMonitoringForAllCampaigns()
          : Accelerator.startMonitoringForCampaign(c));
    }
    print("isMonitoringAllCampaigns", Accelerator.isMonitoringAllCampaigns());
    print("getMonitoredCampaigns", Accelerator.getMonitoredCampaigns());
    for (Map.Entry<String, List<String[]>> place : in.places.entrySet()) {
      out.println("-- at " + place.getKey());
      see(place.getValue());
      stay(in.stays.get(place.getKey()));
      print("getCurrentVenues", Accelerator.getCurrentVenues());
      print("getNearbyMonitoredVenues " + in.nearby, Accelerator.getNearbyMonitoredVenues(in.nearby));
    }
    print("getVenueInfo " + in.venues, Accelerator.getVenueInfo(in.venues));
    print("getVenueInfoAtLocation", Accelerator.getVenueInfoAtLocation());
    print("requestIPLocation", Accelerator.requestIPLocation());
    print("refreshPersona", Accelerator.refreshPersona());
    print("getLastPersona", Accelerator.getLastPersona());
    for (String c : in.campaigns) {
      print("stopMonitoring " + c, c.equals("all") ? Accelerator.stopMonitoringForAllCampaigns()
          : Accelerator.stopMonitoringForCampaign(c));
    }
  }

  /** The device's radios now see these access points and cells. */
  private void see(List<String[]> radios) {
    List<ScanResult> scan = new ArrayList<>();
    TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    for (String[] f : radios) {
      if (f[0].equals("ap")) {
        ScanResult r = new ScanResult();
        r.BSSID = f[1];
        r.SSID = "net";
        r.level = Integer.parseInt(f[2]);
        r.frequency = 2437;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        scan.add(r);
      } else {
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setNetworkOperator(f[2] + f[3]);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(Integer.parseInt(f[4]), Integer.parseInt(f[5]));
        shadowOf(phone).setCellLocation(cell);
      }
    }
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scan);
  }

  /** Lets device time pass (the host runs the looper, the scheduled jobs and the alarms). */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < WAIT_SECONDS * 10 && !condition.getAsBoolean(); i++) {
      AndroidHost.advance(Duration.ofMillis(100));
    }
  }

  private void once(String line) {
    if (shown.add(line)) {
      out.println(line);
    }
  }

  /** Lets the seconds of device time pass at a place, in steps of a second (100 ms of real time each). */
  private static void stay(int seconds) throws InterruptedException {
    for (int i = 0; i < seconds; i++) {
      AndroidHost.runJobs();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(100);
    }
  }

  private void print(String call, ITask task) throws InterruptedException {
    await(task::isComplete);
    out.println(call + ": status " + task.getStatusCode() + (task.getResult() == null ? ""
        : ", " + task.getResult()));
  }

  private static String position(WPSLocation l) {
    return String.format("%.5f,%.5f hpe %d m (%d aps, %d cells)", l.getLatitude(), l.getLongitude(),
        l.getHPE(), l.getNAP(), l.getNCell());
  }
}
