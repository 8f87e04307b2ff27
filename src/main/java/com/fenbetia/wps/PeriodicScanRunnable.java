package com.fenbetia.wps;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.accelerometer.AccelerometerAdapter;
import com.fenbetia.spi.app.PermissionCheck;
import com.fenbetia.spi.cell.CellAdapter;
import com.fenbetia.spi.connection.ConnectionInfo;
import com.fenbetia.spi.connection.ConnectionMonitor;
import com.fenbetia.spi.power.PowerMonitor;
import com.fenbetia.spi.power.WakeAlarm;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.GuardedList;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;
import com.fenbetia.wps.geofence.GeoFenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The location thread's scan loop. It waits on one selector over the engine's event signal and
 * the platform adapters, starts Wi-Fi scans and turns GPS and the accelerometer on or off as the
 * scheduler decides, and hands every sample and every finished remote request to the session. It
 * ends when the session returns WPS_STOP, when the requested iterations are used up, or when it
 * is cancelled.
 */
final class PeriodicScanRunnable implements ServiceTask {
  private final Logger log = Logger.getLogger(PeriodicScanRunnable.class);

  private final ContextSource context;
  private final ScanScheduler2 dispatcher;
  private final GeoFenceManager geoFenceManager;
  private final GuardedList eventSignal;
  private final boolean usesFallback;
  private final boolean registrationEnabled;
  private final LocationSession session;

  // wakes the selector on cancel
  private final GuardedList wakeSignal = new GuardedList();
  private final EventSelector selector;
  private final ScanChangeDetector changeDetector = new ScanChangeDetector(this);
  // ends each wait at its time on the device's clock (which runs on while the device sleeps);
  // its wake lock is held while the loop works
  private WakeAlarm alarm;

  // guarded by this object's monitor
  private boolean cancelled;

  PeriodicScanRunnable(final ContextSource context, final ScanScheduler2 dispatcher,
                       final GeoFenceManager geoFenceManager, final GuardedList eventSignal,
                       final boolean usesFallback, final boolean registrationEnabled,
                       final LocationSession session) {
    this.context = context;
    this.dispatcher = dispatcher;
    this.geoFenceManager = geoFenceManager;
    this.eventSignal = eventSignal;
    this.usesFallback = usesFallback;
    this.registrationEnabled = registrationEnabled;
    this.session = session;
    this.selector = new EventSelector(eventSignal, wakeSignal);
  }

  RequestSlots getSession() {
    return session;
  }

  /**
   * Hands new parameters to the running session; they take effect at the top of the next pass.
   */
  boolean updateParameters(final RequestParams params) {
    if (!session.setPending(params)) {
      return false;
    }
    eventSignal.notifyListener();
    return true;
  }

  boolean updateAuthentication(final WPSAuthentication authentication) {
    final RequestParams p = session.getActive();
    return updateParameters(new RequestParams(authentication, p.callback, p.userPeriod,
                                              p.iterations, p.streetAddressLookup));
  }

  private PermissionCheck permissions() {
    return PermissionCheck.get(context);
  }

  boolean isWifiAllowed() {
    return WpsConfig.isWifiLocationEnabled() && permissions().hasLocationPermission();
  }

  boolean isCellAllowed() {
    return WpsConfig.isCellLocationEnabled() && permissions().hasLocationPermission();
  }

  boolean isGpsAllowed() {
    return WpsConfig.isGpsLocationEnabled() && permissions().hasFineLocationPermission();
  }

  boolean isGoogleAllowed() {
    return usesFallback && WpsConfig.isGoogleLocationEnabled()
        && permissions().hasLocationPermission();
  }

  private synchronized boolean isCancelled() {
    return cancelled;
  }

  /**
   * Runs on the cancelling thread before it interrupts this one.
   */
  @Override
  public void doWork() {
    synchronized (this) {
      cancelled = true;
      wakeSignal.notifyListener();
    }
  }

  @Override
  public void run() {
    WifiAdapter wifi = WifiAdapter.NULL_ADAPTER;
    CellAdapter cell = CellAdapter.NULL_ADAPTER;
    LocationProvider gps = LocationProvider.NO_PROVIDER;
    LocationProvider google = LocationProvider.NO_PROVIDER;
    AccelerometerAdapter accel = AccelerometerAdapter.NULL_ADAPTER;
    PowerMonitor power = null;
    ConnectionMonitor connections = null;

    try {
      try {
        wifi = WifiAdapter.create(context);
        wifi.start();
      } catch (final Exception e) {
        log.info("no wifi adapter", e);
      }
      try {
        cell = CellAdapter.create(context);
        cell.start();
      } catch (final Exception e) {
        log.info("no cell adapter", e);
      }
      try {
        gps = LocationProvider.create(context, "GPS");
      } catch (final Exception e) {
        log.info("no gps provider", e);
      }
      if (usesFallback) {
        try {
          google = LocationProvider.create(context, "GOOGLE");
        } catch (final Exception e) {
          log.info("no google provider", e);
        }
      }
      try {
        accel = AccelerometerAdapter.create(context);
      } catch (final Exception e) {
        log.info("no accelerometer", e);
      }
      power = PowerMonitor.create(context);
      power.start();
      connections = ConnectionMonitor.create(context);
      connections.startMonitoring();
      alarm = WakeAlarm.create(context, "scan");
      alarm.acquire();

      alarm.attach(selector);
      wifi.attach(selector);
      cell.attach(selector);
      gps.attach(selector);
      google.attach(selector);
      power.attach(selector);
      connections.attach(selector);

      loop(wifi, cell, gps, google, accel, power, connections);
    } catch (final Throwable e) {
      log.warn("PeriodicScanRunnable failed with exception", e);
      session.onResult(WPSReturnCode.WPS_ERROR);
    } finally {
      wifi.close();
      cell.stop();
      gps.stopTracking();
      google.stopTracking();
      accel.close();
      if (power != null) {
        power.stop();
      }
      if (connections != null) {
        connections.stopMonitoring();
      }
      if (alarm != null) {
        alarm.destroy();
      }
      session.onStop();
      session.onFinished();
    }
  }

  private void loop(final WifiAdapter wifi, final CellAdapter cell, final LocationProvider gps,
                    final LocationProvider google, final AccelerometerAdapter accel,
                    final PowerMonitor power, final ConnectionMonitor connections)
      throws InterruptedException {
    if (registrationEnabled) {
      // registration runs on its own thread while the first scans are made
      session.engine.refreshEngine();
    }

    dispatcher.reset();
    applyUserPeriod();
    session.onStart();
    session.onResume();
    onPowerChanged(power);
    onConnectionsChanged(connections);
    cell.requestUpdate(true);

    boolean gpsOn = false;
    boolean googleOn = false;
    boolean accelOn = false;
    // start of the Wi-Fi scan in progress and whether it is an organic one
    Timestamp scanStart = null;
    boolean organicScan = false;
    Timestamp lastSample = null;
    int iterations = 0;

    while (!isCancelled()) {
      Timestamp now = Timestamp.obtain();

      if (session.promotePending()) {
        applyUserPeriod();
      }
      if (changeDetector.hasChanged()) {
        log.debug("a location source was withdrawn");
        session.onPause();
        session.onResume();
      }
      dispatcher.setExternalDeadline(geoFenceManager.getScanTime(now), now);

      final long userPeriod = session.getCurrent().userPeriod;
      long timeout = Long.MAX_VALUE;

      // Wi-Fi: an ordinary scan when the scheduler asks for one, otherwise maybe an organic one
      if (isWifiAllowed()) {
        final Pair decision = dispatcher.getWifiDecision(now);
        if (((Integer) decision.first).intValue() == 0) {
          // only switches Wi-Fi off if this adapter switched it on
          wifi.disconnect();
        }
        timeout = Math.min(timeout, ((Long) decision.second).longValue());

        if (scanStart == null) {
          if (dispatcher.requestWifiScan(now)) {
            organicScan = false;
            scanStart = startScan(wifi, now);
          } else if (dispatcher.shouldStartOrganicScan(now)) {
            organicScan = true;
            scanStart = startScan(wifi, now);
          }
        } else if (scanStart.millisUntil(now) > WpsConfig.getWifiMaxScanLength()) {
          log.debug("wifi scan timed out");
          dispatcher.onWifiScanCompleted(null, now);
          scanStart = null;
        }
        timeout = Math.min(timeout, scanStart != null
            ? WpsConfig.getWifiMaxScanLength() - scanStart.millisUntil(now)
            : dispatcher.getTimeUntilNextScan(now, WifiScanNeededLog.class));
      }

      // GPS and the fused provider
      final boolean gpsWanted = isGpsAllowed()
          && ((Integer) dispatcher.getGpsDecision(now).first).intValue() == 1;
      if (gpsWanted != gpsOn) {
        gpsOn = gpsWanted;
        if (gpsOn) {
          gps.start(userPeriod);
        } else {
          gps.stopTracking();
        }
      }
      if (isGoogleAllowed() != googleOn) {
        googleOn = !googleOn;
        if (googleOn) {
          google.start(userPeriod);
        } else {
          google.stopTracking();
        }
      }

      // accelerometer, drained into each sample
      final boolean accelWanted = dispatcher.getAccelerometerDecision(now) == 1;
      if (accelWanted != accelOn) {
        accelOn = accelWanted;
        try {
          if (accelOn) {
            accel.open();
          } else {
            accel.close();
          }
        } catch (final Exception e) {
          log.info("couldn't open accelerometer", e);
        }
      }

      // without a scan in progress a sample is due once per user period, and in tracking mode
      // once per sampling period, but never more often than the shortest user period (500 ms)
      final long samplePeriod =
          Math.max(500L, Math.min(userPeriod, dispatcher.getSamplingPeriod(now)));
      final long sinceSample = lastSample == null ? Long.MAX_VALUE : lastSample.millisUntil(now);
      boolean sampleDue = scanStart == null && sinceSample >= samplePeriod;
      // with Wi-Fi, cell-only samples come in the scheduler's cell window, at most once per rate
      boolean cellSample = isCellAllowed() && scanStart == null && (!isWifiAllowed() ? sampleDue
          : sinceSample >= WpsConfig.getCellOnlySampleRate() && dispatcher.allowCellSample(now));
      if (scanStart == null) {
        timeout = Math.min(timeout, samplePeriod - Math.min(sinceSample, samplePeriod));
      }

      boolean wifiResults = false;
      final List futures = new ArrayList();
      if (!sampleDue && !cellSample) {
        timeout = Math.max(1L, Math.min(timeout, dispatcher.getTimeToNextChange(now)));
        if (log.isDebugEnabled()) {
          log.debug("waiting up to " + timeout + " ms");
        }
        alarm.scheduleAlarm(timeout);
        alarm.release();
        final List events = selector.select(timeout);
        alarm.acquire();
        for (final Object source : events) {
          if (source instanceof Future) {
            futures.add(source);
          } else if (source == wifi) {
            wifiResults = scanStart != null;
          } else if (source == power) {
            onPowerChanged(power);
          } else if (source == connections) {
            onConnectionsChanged(connections);
          } else if (source == gps) {
            // a new GPS fix makes a sample, at most once per sampling period
            sampleDue = lastSample == null
                || lastSample.millisUntil(Timestamp.obtain()) >= samplePeriod;
          }
        }
        if (isCancelled()) {
          break;
        }
        now = Timestamp.obtain();
      }

      WPSContinuation continuation = WPSContinuation.WPS_CONTINUE;
      if (!futures.isEmpty()) {
        continuation = session.startScan(futures, selector);
      }

      if (continuation != WPSContinuation.WPS_STOP && (wifiResults || sampleDue || cellSample)) {
        final List aps = new ArrayList();
        if (wifiResults) {
          // hands out the records gathered since the last call
          wifi.pollScan(aps);
          Collections.sort(aps, new AccessPointComparator(this));
          scanStart = null;
        }
        final List cells = new ArrayList();
        if (isCellAllowed()) {
          cell.updateNeighbors(cells);
          cell.requestUpdate(true);
        }
        final LocationFix gpsFix = gpsOn ? gps.getLocation() : null;
        final LocationSet sample = new LocationSet(aps, cells, gpsFix,
                                                   googleOn ? google.getLocation() : null);
        final boolean organic = wifiResults && organicScan;
        if (wifiResults) {
          dispatcher.onWifiScanCompleted(sample, now);
        }

        lastSample = now;
        iterations++;
        continuation = session.startLocating(sample, selector, wifiResults || cellSample,
                                             wifiResults, organic, accel.drain());
      }

      if (continuation == WPSContinuation.WPS_STOP) {
        log.debug("stopping because WPS_STOP was returned");
        break;
      }
      final int maxIterations = session.getCurrent().iterations;
      if (maxIterations > 0 && iterations >= maxIterations) {
        log.debug("stopping after " + iterations + " iterations");
        break;
      }
    }
  }

  /**
   * Starts a Wi-Fi scan (the adapter's isAvailable). A scan that can't start counts as a failed
   * one and gives null.
   */
  private Timestamp startScan(final WifiAdapter wifi, final Timestamp now) {
    if (wifi.isAvailable()) {
      return now;
    }
    log.debug("couldn't start wifi scan");
    dispatcher.onWifiScanCompleted(null, now);
    return null;
  }

  private void applyUserPeriod() {
    final long period = session.getCurrent().userPeriod;
    dispatcher.setUserPeriod(period);
    geoFenceManager.setUserPeriod(period);
  }

  private void onPowerChanged(final PowerMonitor power) {
    final PowerMonitor.PowerSource source = power.getPowerSource();
    dispatcher.setPowerSource(source);
    session.handleEvent(source);
  }

  private void onConnectionsChanged(final ConnectionMonitor monitor) {
    final Collection current = monitor.getConnections();
    boolean onWifi = false;
    for (final Object o : current) {
      final ConnectionInfo c = (ConnectionInfo) o;
      onWifi |= c.getState() == ConnectionInfo.ConnectionState.CONNECTED
          && c.getType() == ConnectionInfo.ConnectionType.WIRELESS;
    }
    dispatcher.setWifiConnected(onWifi);
    session.handleAps(current);
  }
}
