/*
 * Decides whether the device has stopped inside a drive-in venue region by combining activity
 * recognition with location fixes. The constructor builds both providers and the geofence tracker,
 * and stops at once if any of them is missing. start() then runs activity recognition and
 * low-power location. Activity events record when and how confidently the device was stationary,
 * and may switch on full location for a bounded time. Location events feed the tracker and, when a
 * fix counts as stationary and lies inside the region, report its timestamp to the listener once.
 * Stopping is latched, so later events, cancel() and stop() do nothing.
 */
package com.dravizo.context;

import androidx.annotation.Nullable;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.provider.LocationProviderException;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.geofence.GeoFenceHelper;
import com.fenbetia.wps.geofence.GeoFenceResult;
import com.fenbetia.wps.geofence.GeoFenceState;
import com.fenbetia.wps.geofence.GeoFenceTracker;
import com.fenbetia.spi.geofence.GeofenceMessages;
import com.fenbetia.spi.report.FilterTrace;
import com.fenbetia.spi.activity.ActivityProvider;
import com.fenbetia.spi.activity.PercentReading;
import com.fenbetia.spi.activity.ProviderException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A filter for the drive-in venue detection method.
 */
class DriveInMotionFilter implements ContextRequest {
  /**
   * Package-visible so the scheduled stop tasks can log through it.
   */
  final Logger logger = Logger.forClass(this.getClass());

  /**
   * Shared store whose scheduler runs every callback task and stop task, and whose holder creates
   * the providers; package-visible for the callback classes.
   */
  final FenceStore context;
  private final FenceKey filterId;
  private final FenceInfo settings;
  private final FilterConfig config;

  /** Notified when the filter has passed. */
  private RequestCallback listener;

  /**
   * Null only when creation failed, in which case the constructor has already stopped the filter.
   */
  final LocationProvider locationProvider;
  final ActivityProvider activityProvider;

  /** Tracks the placement against the drive-in region. */
  private GeoFenceTracker geofence;

  /** Last received location. */
  private LocationFix lastLocation;

  /** Latest high-confidence stationary location. */
  private LocationFix stationaryLocation;

  /** Timestamp of the latest stationary location. */
  private Timestamp lastStationaryLocation;

  /** Confidence of the latest stationary location. */
  private Integer stationaryConfidence;

  /**
   * Posted by startLocationUpdates() after the location duration to return location to power
   * saving; both stop tasks are fields so stop() can cancel the same instances that were posted.
   */
  private final Runnable stopLocationTask = new StopLocationTask(this);

  /**
   * Posted by start() after the tracking timeout to end activity recognition.
   */
  private final Runnable stopActivityTask = new StopActivityTask(this);

  /** Latched to true after the 1st stop so that filter won't be executed again. */
  private boolean stopped;

  /**
   * Both providers must exist before the geofence is built. The callbacks are attached only once
   * the geofence exists, because onLocation updates it without a null check. Any failure stops the
   * filter, and start() later detects this and skips its work.
   */
  DriveInMotionFilter(final FenceStore context, final FenceKey filterId, final FenceInfo settings,
                      final FilterConfig config) {
    this.context = context;
    this.filterId = filterId;
    this.settings = settings;
    this.config = config;

    this.locationProvider = this.createLocationProvider();
    this.activityProvider = this.createActivityProvider();

    if (this.locationProvider == null || this.activityProvider == null) {
      // stop() tolerates null providers and a null geofence and latches stopped, so start()
      // records the listener but never reports a result.
      this.stop();
    } else {
      this.geofence = this.createGeofence();
      if (this.geofence == null) {
        this.stop();
        return;
      }

      // create and add geofence to diagnostics
      if (Diagnostics.isEnabled()) {
        final Map message = GeofenceMessages.createRegionMessage("dravizo-drive-in-motion",
            GeoFenceHelper.toNativeGeoFence(this.geofence, false));
        Diagnostics.record(message);
      }

      // Both callbacks only post tasks to the scheduler; the handlers then read the provider's
      // latest value themselves.
      this.locationProvider.attach(new LocationCallback(this));
      this.activityProvider.attach(new ActivityCallback(this));
    }
  }

  /**
   * Returns the reading with the largest percent among those whose label is in the required set,
   * or null when none matches. The strict < keeps the first of equal readings: for A 60, B 80, C
   * 80 with B and C required, B is returned.
   */
  @Nullable
  private static PercentReading pickHighestConfidence(final List<PercentReading> readings,
                                                      final Set<String> requiredActivities) {
    PercentReading reading = null;
    for (final PercentReading r : readings) {
      if (requiredActivities.contains(r.label)
          && (reading == null || reading.percent < r.percent)) {
        reading = r;
      }
    }

    return reading;
  }

  /**
   * The stored fix becomes the reference point for the movement check in needsStationaryLocation.
   */
  private void saveStationaryLocation(final LocationFix location) {
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("saving stationary location: " + location);
    }
    this.stationaryLocation = location;
  }

  /**
   * Returns true when a fresh stationary fix is wanted, in any of three cases. No stationary
   * activity time is held, either because none has arrived yet or because a moving activity
   * cleared it. The last time is older than the minimum interval between stops. Or the device has
   * moved since the saved stationary fix. Example: with a 10-minute interval and the previous
   * activity 12 minutes ago, it returns true without checking movement.
   */
  private boolean needsStationaryLocation(final Timestamp now) {
    if (this.lastStationaryLocation == null) {
      this.logger.debug("location is needed for first stationary");
      return true;
    }

    final Map params = this.config.getParsedParams();

    final long refreshAge = ConfigDefaults.getDriveInMinIntervalBetweenStops(params);

    final long elapsed = this.lastStationaryLocation.millisUntil(now);
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("elapsed since last stationary: %s (threshold: %s)",
          DurationFormatter.formatDuration(elapsed),
          DurationFormatter.formatDuration(refreshAge));
    }
    // Strict comparison: an elapsed time exactly equal to the interval still falls through to the
    // movement check.
    if (elapsed > refreshAge) {
      this.logger.debug("location is needed because too long since last stationary");
      return true;
    }

    final boolean moved = this.hasMovedBetween(this.stationaryLocation, this.lastLocation);
    if (moved) {
      this.logger.debug("location is needed because we moved since last stationary");
      return true;
    } else {
      return false;
    }
  }

  /**
   * Besides answering, this has a side effect. When the tracker reports INSIDE, it calls
   * notifyPassed with the fix's timestamp, which stops the filter and informs the listener. Fixes
   * older than the maximum location age count as outside, as do a missing tracker status, state or
   * distance. The status comes from the tracker's last update(), which onLocation performs before
   * calling here.
   */
  private boolean isInsideDriveInRegion(final Timestamp now, final LocationFix location) {
    if (location == null) {
      return false;
    }

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("drive-in check for: " + this.filterId);
    }

    final Map params = this.config.getParsedParams();

    final long maxAge = ConfigDefaults.getDriveInMaxLocationAge(params);

    // Example: with a 60 s maximum age, a fix taken 90 s before now is rejected even if the
    // tracker says inside.
    if (location.getTimestamp().millisUntil(now) > maxAge) {
      this.logger.debug("location is too old");
      return false;
    }

    final GeoFenceResult status = this.geofence.getStatus();
    if (status == null) {
      this.logger.warn("last geofence placement is not available");
      return false;
    }

    final GeoFenceState geoFenceState = status.state;
    final Double dist = status.distance;
    if (geoFenceState == null || dist == null) {
      this.logger.warn("last geofence placement data is not available");
      return false;
    }

    if (geoFenceState == GeoFenceState.INSIDE) {
      this.logger.debug("location is inside the drive-in region (%.2f/%.2f overlapped)",
          status.ratio, status.threshold);
      this.notifyPassed(location.getTimestamp());
      return true;
    } else {
      this.logger.debug("location is outside of the drive-in region (%.1fm away)", dist);
      return false;
    }
  }

  /**
   * A fix that carries a speed decides alone: at or below the configured GPS speed it is
   * stationary, above it it is not, whatever the activity state. A fix without speed needs a
   * stationary activity whose time lies within the maximum stationary age of the fix's timestamp,
   * and whose confidence reaches the fair threshold.
   */
  private boolean isStationary(final Timestamp now, @Nullable final LocationFix location,
                               @Nullable final Timestamp stationaryTime,
                               @Nullable final Integer stationaryConfidence) {
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("determining if location is stationary: " + location);
    }

    if (location == null) {
      this.logger.debug("location is null");
      return false;
    }

    final Map params = this.config.getParsedParams();

    if (location.isSpeedSet()) {
      final double speed = location.getSpeed();
      final double allowedSpeed = ConfigDefaults.getDriveInGpsMinSpeed(params);
      if (speed > allowedSpeed) {
        this.logger.debug("speed is too high: %.1fm/s", speed);
        return false;
      } else {
        this.logger.debug("speed is low enough: %.1fm/s", speed);
        return true;
      }
    } else {
      this.logger.debug("no speed is available");
    }

    if (stationaryTime == null || stationaryConfidence == null) {
      this.logger.debug("stationary state is unknown");
      return false;
    }

    // The difference is absolute, so an activity reported before or after the fix counts the same.
    // Example: a fix at t and an activity at t+40 s give 40 s, which is accepted under a 60 s
    // maximum.
    final long locToStationary = Math.abs(stationaryTime.millisSince(location.getTimestamp()));

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("location age: %s",
          DurationFormatter.formatDuration(location.getTimestamp().millisUntil(now)));
      this.logger.debug("stationary age: %s",
          DurationFormatter.formatDuration(stationaryTime.millisUntil(now)));
      this.logger.debug("stationary diff: %s", DurationFormatter.formatDuration(locToStationary));
      this.logger.debug("stationary confidence: %d", stationaryConfidence);
    }

    final long maxStationaryAge = ConfigDefaults.getDriveInMaxStationaryAge(params);

    if (locToStationary > maxStationaryAge) {
      this.logger.debug("stationary state is too old");
      return false;
    }

    // Inclusive: a confidence equal to the fair threshold passes.
    if (stationaryConfidence < ConfigDefaults.getDriveInFairStationaryConfidence(params)) {
      this.logger.debug("stationary confidence is below threshold");
      return false;
    }

    this.logger.debug("stationary confidence is high enough");
    return true;
  }

  /**
   * Subtracts both fixes' accuracy radii from their great-circle distance, so only movement beyond
   * the combined uncertainty counts. Example: fixes 150 m apart with HPEs of 20 and 30 leave 100
   * m, which is a move under a 50 m threshold but not under a 120 m one. A missing fix counts as
   * not moved.
   */
  private boolean hasMovedBetween(@Nullable final LocationFix stationaryLocation,
                                  @Nullable final LocationFix location) {
    if (stationaryLocation == null || location == null) {
      return false;
    }

    // When comparing the location's timestamp with the stationary fix's yields zero or more, no
    // distance is computed and the result is not moved.
    if (location.getTimestamp().compareTimestamp(stationaryLocation.getTimestamp()) >= 0) {
      return false;
    }

    final double distance = TileUtils.greatCircleDistance(stationaryLocation, location);
    final double distanceDiff = distance - (stationaryLocation.getHPE() + location.getHPE());
    final float moveThreshold = ConfigDefaults.getDriveInMinMoveDistance(this.config.getParsedParams());
    this.logger.debug("distance traveled: %.1fm (%.1fm pure) vs %.1fm threshold", distanceDiff,
        distance, moveThreshold);
    final boolean moved = distanceDiff > moveThreshold;
    return moved;
  }

  /**
   * Idempotent through the stopped latch. Cancels both pending stop tasks so they cannot run after
   * teardown, and resets whichever providers exist; the null checks allow a call from a
   * constructor that failed part-way.
   */
  private void stop() {
    if (this.stopped) {
      return;
    }

    if (Diagnostics.isEnabled()) {
      if (this.geofence != null) {
        Diagnostics.record(GeofenceMessages.createRemoveMessage("dravizo-drive-in-motion",
            this.geofence.getDescription()));
      }
      final String diag = "finished for " + this.filterId;
      Diagnostics.record(FilterTrace.progress("MotionAwareDriveInFilter", diag));
    }

    this.context.scheduler.cancel(this.stopLocationTask);
    this.context.scheduler.cancel(this.stopActivityTask);

    if (this.locationProvider != null) {
      this.locationProvider.reset();
    }
    if (this.activityProvider != null) {
      this.activityProvider.reset();
    }
    this.stopped = true;
  }

  /**
   * Reports at most once. The stopped guard drops later calls, and stop() runs before the
   * listener, so the sensors are released and later events are ignored.
   */
  private void notifyPassed(final Timestamp time) {
    if (this.stopped) {
      return;
    }

    if (Diagnostics.isEnabled()) {
      final Map message = GeofenceMessages.createTransitionMessage("dravizo-drive-in-motion",
          this.geofence.getDescription(), 1, System.currentTimeMillis(),
          GeoFenceHelper.getRatio(this.geofence));
      Diagnostics.record(message);
      final String diag = "passed for " + this.filterId;
      Diagnostics.record(FilterTrace.passed("MotionAwareDriveInFilter", diag));
    }

    this.stop();
    this.listener.onResult(time);
  }

  /**
   * Fixes without accuracy, or with an HPE above the configured maximum, are dropped before any
   * state changes. An accepted fix becomes lastLocation and updates the tracker, then is judged
   * stationary against the stored activity state. A stationary fix is checked against the region,
   * which reports success itself. A stationary fix outside the region becomes the new reference
   * stationary location.
   */
  final void onLocation() {
    if (this.stopped) {
      return;
    }

    final LocationFix location = this.locationProvider.getLocation();

    if (location == null || !location.hasHPE()) {
      this.logger.warn("bad location: " + location);
      return;
    }

    final Map params = this.config.getParsedParams();

    final int maxHpe = ConfigDefaults.getDriveInMaxLocationHpe(params);

    // Example: with a 100 m maximum, a fix with HPE 150 is ignored, and lastLocation keeps its
    // older value.
    if (location.getHPE() > maxHpe) {
      if (this.logger.isDebugEnabled()) {
        this.logger.debug("location accuracy is too low: %dm", location.getHPE());
      }
      return;
    }

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("received location: " + location);
    }

    this.lastLocation = location;

    // Must come before isInsideDriveInRegion, which reads the tracker's status rather than the
    // fix.
    this.geofence.update(location);

    final Timestamp now = Timestamp.obtain();

    final boolean isStationary =
        this.isStationary(now, location, this.lastStationaryLocation, this.stationaryConfidence);

    final boolean isInGeoFenceRegion;

    if (isStationary) {
      isInGeoFenceRegion = this.isInsideDriveInRegion(now, location);
    } else {
      isInGeoFenceRegion = false;
    }

    if (isStationary) {
      if (!isInGeoFenceRegion) {
        this.saveStationaryLocation(location);
      }
    }
  }

  /**
   * Turns the latest activity readings into the stationary state that onLocation reads. Only the
   * most confident stationary reading and the most confident moving reading matter, and a
   * stationary reading wins whenever present. A moving reading alone clears the state, so fixes
   * without speed stop counting as stationary. Readings matching neither set leave the state
   * unchanged.
   */
  final void onActivities() {
    if (this.stopped) {
      return;
    }

    final List<PercentReading> readings = this.activityProvider.getReadings();
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("received activities: " + readings);
    }
    if (readings.isEmpty()) {
      return;
    }

    final Set<String> stationaryActivities =
        ConfigDefaults.getDriveInStationaryActivityTypes(this.config.getParsedParams());
    final Set<String> movingActivities =
        ConfigDefaults.getDriveInMovingActivityTypes(this.config.getParsedParams());

    final PercentReading stationactivity = pickHighestConfidence(readings, stationaryActivities);
    final PercentReading movingactivity = pickHighestConfidence(readings, movingActivities);

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("highest confidence stationary activity: " + stationactivity);
      this.logger.debug("highest confidence moving activity: " + movingactivity);
    }

    final Timestamp stationaryTime;
    final Integer stationaryConfidence;

    if (stationactivity != null) {
      final int minConfidence =
          ConfigDefaults.getDriveInMinStationaryConfidence(this.config.getParsedParams());
      // A weak stationary reading returns early, keeping the previous state rather than clearing
      // it, and any moving reading is ignored.
      if (stationactivity.percent < minConfidence) {
        return;
      }

      final Timestamp now = Timestamp.obtain();

      // Judges the last fix against this reading itself, with now as its time; a null lastLocation
      // yields false.
      final boolean currentLocationStationary = this.isStationary(now, this.lastLocation,
          now, stationactivity.percent);

      if (currentLocationStationary) {
        final boolean isInGeoFenceRegion = this.isInsideDriveInRegion(now, this.lastLocation);
        if (isInGeoFenceRegion) {
          // The filter has already passed and stopped at this point, so the state is left as it
          // is.
          return;
        }
      }

      // Check if we need to start a location update
      if (this.needsStationaryLocation(now)) {
        // Runs before lastStationaryLocation is overwritten below, so the interval check uses the
        // previous stationary time.
        this.startLocationUpdates();
      }

      if (currentLocationStationary) {
        // Only a fix judged stationary becomes the movement reference; a null lastLocation cannot
        // reach this line.
        this.saveStationaryLocation(this.lastLocation);
      }

      stationaryTime = now;
      stationaryConfidence = stationactivity.percent;
    } else if (movingactivity != null) {
      stationaryTime = null;
      stationaryConfidence = null;
    } else {
      return;
    }

    // Both fields change together, so isStationary sees either a full activity state or none.
    this.lastStationaryLocation = stationaryTime;
    this.stationaryConfidence = stationaryConfidence;
  }

  /**
   * Builds the venue fence from the filter's id, settings and config. It passes the scaled overlap
   * threshold in two argument positions, along with the optional GeometryOverride integer. Returns
   * null when no venue can be built, which makes the constructor stop the filter.
   */
  private GeoFenceTracker createGeofence() {
    final double ratio = SettingsBuilder.getScaledSetting("DriveInOverlapThreshold",
        this.config, ConfigDefaults.getDriveInOverlapThreshold());
    final Integer geometry = ContextUtils.optInteger(this.config.getParsedParams(),
        "GeometryOverride");
    final WPSGeoFence venue = GeoFenceFactory.create(this.filterId, this.settings, this.config,
        true, 0L, "inner", "shape", geometry,
        ConfigDefaults.getDriveInMinVenueSize(this.config.getParsedParams()),
        ConfigDefaults.getDriveInMaxSimpleVenueSize(this.config.getParsedParams()), ratio,
        1.0, ratio, 1.0);
    if (venue == null) {
      return null;
    }

    return GeoFenceTracker.create(venue, null);
  }

  private String describe() {
    return String.format("%s[%s]", "MotionAwareDriveInFilter", this.filterId);
  }

  /**
   * Combines the global config with this filter's params; the resulting mode decides whether the
   * providers get wrapped.
   */
  private String getFgMode() {
    return ConfigDefaults.getForegroundMode(this.context.settings.getConfig(),
        this.config.getParsedParams());
  }

  /**
   * Returns null, after logging, when the configured provider cannot be created. In the "limited"
   * foreground mode the provider is wrapped in a TimedLocationWrapper labelled with this filter's
   * description plus ".location".
   */
  @Nullable
  private LocationProvider createLocationProvider() {
    final String fgMode = this.getFgMode();
    final String loc = ConfigDefaults.getDriveInLocationProvider(this.config.getParsedParams());
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("location provider: %s, fgMode=%s", loc, fgMode);
    }

    final LocationProvider source;
    try {
      source = LocationProvider.create(this.context.holder, loc);
    } catch (LocationProviderException e) {
      this.logger.error("location provider is not available");
      return null;
    }

    if ("limited".equals(fgMode)) {
      final String message = this.describe() + ".location";
      return new TimedLocationWrapper(this.context.holder, message, source);
    } else {
      return source;
    }
  }

  /**
   * Returns null, after logging, when the configured recognizer cannot be created. In the "filter"
   * foreground mode it is wrapped in a TimedSessionWrapper labelled with the description plus
   * ".ar".
   */
  @Nullable
  private ActivityProvider createActivityProvider() {
    final String fgMode = this.getFgMode();
    final String ar = ConfigDefaults.getDriveInArProvider(this.config.getParsedParams());
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("AR provider: %s, fgMode=%s", ar, fgMode);
    }

    final ActivityProvider source;
    try {
      source = ActivityProvider.create(this.context.holder, ar);
    } catch (ProviderException e) {
      this.logger.error("AR provider is not available");
      return null;
    }

    if ("filter".equals(fgMode)) {
      final String message = this.describe() + ".ar";
      return new TimedSessionWrapper(this.context.holder, message, source);
    } else {
      return source;
    }
  }

  /**
   * Switches location to the configured period and posts stopLocationTask after the configured
   * duration. That task returns the provider to power saving if it is still tracking, so full
   * location runs only for a bounded window after a stationary activity.
   */
  private void startLocationUpdates() {
    final Map params = this.config.getParsedParams();

    final long period = ConfigDefaults.getDriveInGpsMinPeriod(params);
    final long duration = ConfigDefaults.getDriveInLocationDuration(params);

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("starting location with period %s and duration %s",
          DurationFormatter.formatDuration(period), DurationFormatter.formatDuration(duration));
    }

    this.locationProvider.start(period);
    this.context.scheduler.postDelayed("driveInStopLocation", this.stopLocationTask,
        duration);
  }

  /**
   * No-op once stopped, so cancelling after a pass or after a failed construction records nothing.
   */
  @Override
  public void cancel() {
    if (this.stopped) {
      return;
    }

    if (this.logger.isDebugEnabled()) {
      this.logger.debug("aborting drive-in filter for " + this.filterId);
    }
    if (Diagnostics.isEnabled()) {
      final String diag = "aborting for " + this.filterId;
      Diagnostics.record(FilterTrace.progress("MotionAwareDriveInFilter", diag));
    }
    this.stop();
  }

  /**
   * May be called only once: a second call throws because listener is already set. The listener is
   * stored before the stopped check, so a filter that failed in its constructor accepts start()
   * but never reports. Otherwise location starts in power-saving mode, activity recognition starts
   * with 0, and stopActivityTask is posted to end recognition after the tracking timeout.
   */
  @Override
  public void start(@NotNull final RequestCallback listener, final Timestamp timestamp) {
    if (this.listener != null) {
      throw new IllegalStateException("filter called second time");
    }
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("starting drive-in filter for " + this.filterId);
    }
    if (Diagnostics.isEnabled()) {
      final String diag = "starting for " + this.filterId;
      Diagnostics.record(FilterTrace.progress("MotionAwareDriveInFilter", diag));
    }

    this.listener = listener;
    if (this.stopped) {
      return;
    }

    this.locationProvider.startPowerSaving();

    this.activityProvider.start(0L);

    final Map params = this.config.getParsedParams();

    final long timeout = ConfigDefaults.getDriveInGpsTrackingTimeout(params);
    this.context.scheduler.postDelayed("driveInStopAR", this.stopActivityTask,
        timeout);
  }
}
