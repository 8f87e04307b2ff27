package com.fenbetia.spi.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.WorkSource;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.platform.LocationConverter;
import com.fenbetia.spi.platform.MethodInvoker;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.MathUtil;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WpsConfig;

/**
 * Wraps the Android LocationManager for the GPS or NETWORK provider, with fixes delivered on the
 * BackgroundHandler looper. GPS fixes get a satellite count from the Location itself, or from
 * GpsSatelliteTracker where the platform lacks that.
 */
final class AndroidLocationProvider extends LocationProvider implements SatelliteListener {
    final           String                providerName;
    private final   LocationListener      locationListener;
    private final   LocationManager       locationManager;
    private final   ContextHolder         context;

    private final   MethodInvoker         requestMethod;
    private final   WorkSourceHelper      workSourceHelper;

    private final   GpsSatelliteTracker   satelliteTracker;  // Ask for satellites
                    /**
                     * Latest used-satellite count and when it arrived. Both are set by
                     * onSatelliteCount or by mock mode, and cleared while a fix is held.
                     */
                    int                   satelliteCount;
                    Timestamp             fixTime;
                    LocationFix           lastLocation;

                    LocationFix           pendingFix;      // Fix for which to add satellite count
                    /**
                     * -1 means off; isTracking() tests period > -1.
                     */
                    long                  period;          // Fetch new location every #period ms
    private         float                 minDistance;
    private         boolean               powerSaving;

    final           Logger                log              = Logger.forClass(getClass());

    AndroidLocationProvider(final ContextSource contextSource,
                            final String name) throws LocationProviderException {
        context = (ContextHolder) contextSource;
        period  = -1;
        minDistance = 0F;
        powerSaving = false;

        if ("GPS".equals(name)) {
            providerName = LocationManager.GPS_PROVIDER;
        } else if ("NETWORK".equals(name)) {
            providerName = LocationManager.NETWORK_PROVIDER;
        } else {
            throw new LocationProviderException("no " + name + " provider available");
        }

        // A null LocationManager fails construction rather than failing later on use.
        locationManager = (LocationManager) context.getContext().getSystemService(
                                                        Context.LOCATION_SERVICE);

        if (locationManager == null) {
            throw new LocationProviderException("location not found");
        }

        // The satellite tracker exists only for GPS, and only when fixes cannot carry satellite
        // counts or Tunables.gpsLogStatus asks for status logging.
        if (LocationManager.GPS_PROVIDER.equals(providerName) &&
            (!LocationConverter.isSatelliteCountSupported() || Tunables.gpsLogStatus)) {
            satelliteTracker = new GpsSatelliteTracker(locationManager, this);
        } else {
            satelliteTracker = null;
        }

        locationListener = new LocationListener() {
            @Override
            public void
            onLocationChanged(final Location location) {
                if (log.isDebugEnabled()) {
                    log.debug("onLocationChanged(" + providerName + "," + location + ")");
                }

                // A missing location or one exactly at latitude 0, longitude 0 is treated as no
                // fix.
                if ((location == null) ||
                    ((location.getLatitude() == 0) && (location.getLongitude() == 0))) {
                    log.debug("ignoring invalid location");

                    return;
                }

                if (!isValidLocation(location)) {
                    return;
                }

                // Fix handling holds the provider lock shared with onSatelliteCount and
                // getLocation, so pendingFix, satelliteCount and lastLocation change together.
                synchronized (AndroidLocationProvider.this) {
                    Timestamp     now  = Timestamp.obtain();
                    LocationFix   fix  = LocationConverter.fromLocation(location, now);

                    // A fix with the same time as the last accepted one counts as a re-delivered
                    // copy. It is dropped only when both times are set.
                    if (fix.isTimeSet() && (lastLocation != null) && lastLocation.isTimeSet() &&
                        (lastLocation.getTime() == fix.getTime())) {
                        log.debug("ignoring cached location");

                        return;
                    }

                    if (LocationManager.GPS_PROVIDER.equals(providerName)) {
                        // The GPS provider also gets passive updates in power saving mode, and
                        // those can come from other providers. Only gps fixes pass.
                        if (!LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
                            log.debug("ignoring non-gps location");

                            return;
                        }

                        // When the platform supplies satellite counts, a fix without one gets the
                        // mock count: 6 with mock locations, 0 otherwise.
                        if (LocationConverter.isSatelliteCountSupported()) {
                            if (!LocationConverter.hasSatellites(location)) {
                                // No satellite count in the location
                                fix.setNSat(getMockSatelliteCount());
                            }
                        } else {
                            if (WpsConfig.isMockLocationEnabled()) {
                                // Mock locations get a count of 6 stamped now, so the 200 ms
                                // freshness test passes and the fix is not held.
                                satelliteCount = 6;
                                fixTime        = now;
                            }

                            // The fix is held when there is no recent fix and no recent count. A
                            // fix is recent within two periods; a count is recent within 200 ms.
                            // With a 1000 ms period, a last fix 2500 ms old and a count 300 ms old
                            // hold it. In power saving, period is -1, so only the count's age can
                            // prevent the hold. onSatelliteCount publishes a held fix.
                            if (pendingFix == null) {
                                // Wait for a satellite update unless a recent fix or a recent
                                // satellite count is available.

                                if (((lastLocation == null) ||
                                     (lastLocation.getTimestamp().millisUntil(now) > period * 2)) &&
                                    ((fixTime      == null) ||
                                     (fixTime.millisUntil(now)                    > 200     )
                                    )) {

                                    log.debug("will wait for a satellite update after acquiring " +
                                              "gps fix");

                                    pendingFix = fix;

                                    // Cleared so only a satellite update newer than the held fix
                                    // can attach its count.
                                    satelliteCount = 0;
                                    fixTime        = null;

                                    return;
                                }  // if (over two periods passed)
                            } else {  // still waiting for a satellite update for the pending fix
                                log.warn("timed out waiting for a satellite update for the first " +
                                         "gps fix");

                                // The held fix is abandoned. This fix takes the count cleared when
                                // it was held, 0 unless mock mode set 6, and may then be dropped
                                // by the 0-sat check.
                                pendingFix = null;
                            }

                            fix.setSatCount(satelliteCount);
                        }

                        // Drops a 0-satellite GPS fix while the previous fix had satellites and is
                        // younger than Tunables.gpsNoSatIgnorePeriod.
                        if ((fix.getSatCount() == 0) &&
                            (lastLocation != null) &&
                            (lastLocation.getSatCount() > 0) &&
                            (lastLocation.getTimestamp().millisUntil(now) <
                             Tunables.gpsNoSatIgnorePeriod)) {

                            log.debug("ignoring 0-sat fix");

                            return;
                        }
                    }

                    if (Diagnostics.isEnabled()) {
                        Diagnostics.record(ReportJson.fixRequestReport(
                            fix,
                            isTracking() ? "aosp_active"
                                   : "aosp_passive"
                        ));
                    }

                    // Only accepted fixes replace lastLocation, which the cached-fix, hold and
                    // 0-sat checks compare against.
                    lastLocation = fix;

                    notifyListener();
                }  // synchronized
            }


            @Override
            public void
            onProviderDisabled(final String provider) {
                if (log.isDebugEnabled()) {
                    log.debug("onProviderDisabled(" + provider + ")");
                }
            }

            @Override
            public void
            onProviderEnabled(final String provider) {
                if (log.isDebugEnabled()) {
                    log.debug("onProviderEnabled(" + provider + ")");
                }
            }

            @Override
            public void
            onStatusChanged(final String provider, final int status, final Bundle extras) {
                if (log.isDebugEnabled()) {
                    log.debug("onStatusChanged(" + provider + "," + status + "," + extras + ")");
                }
            }
        };

        // check the provider is available, throw an exception otherwise

        if (!locationManager.getProviders(false).contains(providerName)) {
            // getProviders(false) lists providers this app may use, while getAllProviders lists
            // every provider. A name found only in the second means permission is missing.
            if (locationManager.getAllProviders().contains(providerName)) {
                throw new LocationProviderException("activity doesn't have permission to use " +
                                                    "provider " + providerName);
            } else {
                throw new LocationProviderException("no " + providerName + " provider available");
            }
        }

        // Without a WorkSourceHelper, requestMethod stays null and only the plain
        // requestLocationUpdates call is used.
        workSourceHelper = WorkSourceHelper.create();
        requestMethod    = (workSourceHelper != null)
                           ? new MethodInvoker(
                                 log, LocationManager.class,
                                 "requestLocationUpdates",
                                 workSourceHelper.getSourceClass(), LocationListener.class,
                                 Looper.class
                             )
                           : null;
    }

    /**
     * First tries a reflective request carrying the context's WorkSource. The plain call is the
     * fallback when there is no WorkSource, no built request, or invoke reports false. Both
     * deliver on the BackgroundHandler looper with the same listener, so a new request replaces
     * the previous one.
     */
    private void
     requestUpdates(final String provider, final long period, final float distance) {
        if (Build.VERSION.SDK_INT >= 9) {  // API level 9 = Build.VERSION_CODES.GINGERBREAD

            // Try requesting updates with a WorkSource via reflection.

            WorkSource workSource = context.getWorkSource();

            if ((workSource != null) && (requestMethod != null)) {

                Object request = workSourceHelper.buildRequest(provider, period, distance, workSource);

                if (request != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("requestLocationUpdates(" + request + ", " + workSource + ")");
                    }

                    if ((Boolean) requestMethod.invoke(
                                      locationManager, request, locationListener,
                                      BackgroundHandler.getLooper()
                                  ).first) {
                        logStart(provider, period, distance);

                        return;
                    }

                    // Continue and use the ordinary method as fall back.
                }  // if (request != null)
            }  // if ((workSource != null) && (requestMethod != null))
        }  // if (Build.VERSION.SDK_INT >= 9)

        locationManager.requestLocationUpdates(provider, period, distance, locationListener,
                                               BackgroundHandler.getLooper());
        // logStart also starts the satellite tracker, so it must follow every successful request.
        logStart(provider, period, distance);
    }

    private boolean
     isValidLocation(final Location location) {
        // Before API 18 every location passes. From 18 on, the mock flag must match configuration:
        // with mock enabled only mock fixes pass, otherwise only real ones.
        if (Build.VERSION.SDK_INT < 18) {  // API level 18 = Build.VERSION_CODES.JELLY_BEAN_MR2
            return true;
        } else if (WpsConfig.isMockLocationEnabled() == location.isFromMockProvider()) {
            return true;
        } else {
            if (WpsConfig.isMockLocationEnabled()) {
                log.debug("ignoring non-mock location when mock location enabled");
            } else {
                log.debug("ignoring location from mock provider");
            }

            return false;
        }
    }

    private void
     logStart(final String provider, final long period, final float distance) {

        if (log.isDebugEnabled()) {
            log.debug("started tracking " + provider + " with period " + period +
                      " and min distance " + distance);
        }

        if (satelliteTracker != null) {  // Track satellites as well
            // Repeated requests do not register twice, since start() returns early while already
            // listening.
            satelliteTracker.start();
        }
    }

    final int
     getMockSatelliteCount() {
        return WpsConfig.isMockLocationEnabled() ? 6
                                                 : 0;
    }

    /**
     * Creates a new provider instance.
     *
     * @param contextSource the location context source
     * @param name          the location provider name, "GPS" or "NETWORK"
     * @throws LocationProviderException if no provider is available
     */
    @Override
    public LocationProvider
     createProvider(final ContextSource contextSource, final String name)
                    throws LocationProviderException {
        return new AndroidLocationProvider(contextSource, name);
    }

    @Override
    public void
     reset() {
        stopTracking();
    }

    /**
     * Called by the tracker on the background thread and ignored when fixes carry their own
     * counts. A held fix is published only when the update arrives within 200 ms of it. An update
     * 150 ms after the fix publishes it; one 250 ms after drops it.
     */
    @Override
    public synchronized void
     onSatelliteCount(final int usedSatellites, final int visibleSatellites) {

        if (LocationConverter.isSatelliteCountSupported()) {
            return;  // NOP
        }

        Timestamp now = Timestamp.obtain();

        satelliteCount = usedSatellites;
        fixTime        = now;

        // If we've just got the first fix and we are expecting satellite count update,
        // attach it to the pending fix and continue

        if (pendingFix != null) {
            long delta = pendingFix.getTimestamp().millisUntil(now);

            if (log.isDebugEnabled()) {
                log.debug("got a satellite update in " + delta + "ms after gps fix");
            }

            if (delta <= 200) {
                // pendingFix is not used anymore
                lastLocation = pendingFix;
                lastLocation.setSatCount(satelliteCount);

                notifyListener();
            } else {
                log.warn("satellite update came too late");
            }

            pendingFix = null;
        }
    }

    /**
     * Starts tracking with the given location request period and no minimum distance.
     *
     * @param period requested location acquisition period, in milliseconds
     * @see #startTracking
     */
    @Override
    public void
     start(final long period) {
        startTracking(period, 0F);
    }

    /**
     * Requests location tracking and sets the tracking period and minimum distance.
     *
     * @param period requested location acquisition period, in milliseconds
     * @param minDistance requested minimum distance for location updates
     * @see #start
     */
    @Override
    public void
     startTracking(final long period, final float minDistance) {
        // A negative period or minDistance throws IllegalArgumentException. The same period with a
        // minDistance within 0.1 is a no-op.
        if (period < 0) {
            throw new IllegalArgumentException("invalid period: " + period);
        }
        if (minDistance < 0) {
            throw new IllegalArgumentException("invalid minDistance: " + minDistance);
        }

        if ((period == this.period) && MathUtil.nearlyEqual(minDistance, this.minDistance, 0.1f)) {
            log.debug("tracking parameters haven't changed");

            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(ReportJson.locationRequestReport(
                true,
                "aosp_active",
                Long.valueOf(period)
            ));
        }

        try {
            requestUpdates(providerName, period, minDistance);

            // State changes only after the request succeeds. After a failure the old values stay,
            // so retrying the same values tries again.
            this.period      = period;
            this.minDistance = minDistance;
            powerSaving      = false;
        } catch (Throwable e) {
            log.debug("couldn't get location updates for provider " + providerName, e);
        }
    }

    /**
     * Asks location provider to switch to the power saving (passive) mode. Only the GPS provider
     * can switch, and only if the passive provider is available.
     * <p>
     * Power saving mode can be terminated with a call to {@link #stopTracking}.
     *
     * @return {@code true} if power-saving mode was enabled, {@code false} if
     * it is not possible to enter power-saving mode
     * @see #isTracking
     */
    @Override
    public boolean
     startPowerSaving() {
        // Already in power saving mode

        if (powerSaving) {
            return true;
        }

        // Power saving location updates come from the passive provider.

        if (LocationManager.GPS_PROVIDER.equals(providerName) &&
            (locationManager.getProvider(LocationManager.PASSIVE_PROVIDER) != null)) {
            try {
                stopTracking();  // Stop active location provider

                log.debug("switching to power saving mode");

                if (Diagnostics.isEnabled()) {
                    Diagnostics.record(ReportJson.locationRequestReport(
                        true,
                        "aosp_passive",
                        null
                    ));
                }

                // The passive request runs through requestUpdates, which starts the satellite
                // tracker again via logStart.
                requestUpdates(
                    LocationManager.PASSIVE_PROVIDER,
                    WpsConfig.getPassiveGpsPeriod(),
                    WpsConfig.getPassiveGpsDistanceThreshold()
                );

                powerSaving = true;
            } catch (Throwable e) {
                log.info("couldn't switch to power saving mode", e);
            }
        }

        return powerSaving;
    }

    /**
     * Is this provider on?
     *
     * @return {@code true} if this provider was previously started with {@link #start}
     * or {@code false} otherwise.
     */
    @Override
    public boolean
     isTracking() {
        return period > -1;
    }

    /**
     * Turns this provider off, assuming it was on in the first place.
     * <p>
     * @see #isTracking
     */
    @Override
    public void
     stopTracking() {
        // Returns when neither tracking nor power saving.
        if (!powerSaving && !isTracking()) {
            return;
        }

        if (Diagnostics.isEnabled()) {
            Diagnostics.record(ReportJson.locationRequestReport(
                false,
                isTracking() ? "aosp_active"
                       : "aosp_passive",
                null
            ));
        }

        // The satellite tracker stops before updates are removed. The state below is cleared even
        // if removeUpdates throws.
        if (satelliteTracker != null) {
            satelliteTracker.stop();  // Stop satellite updates
        }

        try {
            locationManager.removeUpdates(locationListener);

            if (log.isDebugEnabled()) {
                log.debug("stopped tracking " + providerName +
                          " with period " + period + " and min distance " + minDistance);
            }
        } catch (Throwable e) {
            log.error("couldn't remove updates", e);
        }

        period      = -1;
        minDistance = 0F;
        powerSaving = false;
    }

    /**
     * Returns the last location or null if no location is available right now. The fix returned is
     * not necessarily fresh, check its timestamp.
     *
     * @return the last location or null
     */
    @Override
    public synchronized LocationFix
     getLocation() {
        return (lastLocation == null) ? null : lastLocation.clone();
    }

    @Override
    public String
     toString() {
        return "[Android LocationProviderImpl(" + providerName + ")]";
    }
}
