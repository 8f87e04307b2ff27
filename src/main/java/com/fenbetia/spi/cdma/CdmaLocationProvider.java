/*
 * Produces a LocationFix from the coordinates the CDMA base station advertises. The constructor
 * rejects devices with no telephony service or a non-CDMA phone. start runs startListening on the
 * background handler and waits up to five seconds; that registers a PhoneStateListener whose
 * callbacks pass through updateLocation, which stores the latest fix or clears it. stopTracking
 * unregisters and drops the fix, and getLocation hands out a copy. The listener and the fix are
 * read and written under this object's lock, and a non-null listener is what marks the provider as
 * tracking.
 */
package com.fenbetia.spi.cdma;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.platform.CellLocationUpdater;
import com.fenbetia.spi.provider.LocationProvider;
import com.fenbetia.spi.provider.LocationProviderException;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.LocationFix;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class CdmaLocationProvider extends LocationProvider {
    
    private final TelephonyManager telephony;

    private final Context context;

    /**
     * Latest fix, or null when there is none; replaced by updateLocation, cleared by stopTracking
     * and read only through a clone.
     */
    private LocationFix location = null;

    final Logger log = Logger.getLogger(CdmaLocationProvider.class);

    public CdmaLocationProvider(ContextSource ctxsrc)
            throws LocationProviderException {
        // Throws ClassCastException when the source is not a ContextHolder.
        this.context = ((ContextHolder) ctxsrc).getContext();

        // initialize fields
        this.telephony =
                (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

        // throw exception if this is not a cdma phone
        if (telephony == null) {
            throw new LocationProviderException("phone not found");
        }

        int type = telephony.getPhoneType();
        if (type != TelephonyManager.PHONE_TYPE_CDMA) {
            log.debug("phone type = " + type);
            throw new LocationProviderException("phone type = " + type);
        }
        
        location = null;
    }

    /**
     * Synchronized because telephony callbacks call it while other threads may be in getLocation
     * or stopTracking.
     */
    private synchronized void updateLocation(CdmaCellLocation cdma_location) {
        // A callback can still arrive after stopTracking has cleared the listener; ignoring it
        // keeps the fix null once tracking stops.
        if (!isTracking()) {
            log.debug("got new location while not tracking");
            return;
        }

        // Null comes from a lost serving cell or from the out-of-service path below, and it drops
        // the old fix.
        if (cdma_location == null) {
            location = null;
            log.debug("no cdma serving cell");
            return;
        }

        int lat = cdma_location.getBaseStationLatitude();
        int lon = cdma_location.getBaseStationLongitude();

        // Integer.MAX_VALUE means the position is unavailable
        if ((lat == Integer.MAX_VALUE) || (lon == Integer.MAX_VALUE)) {
            // A missing coordinate clears any earlier fix instead of leaving a stale one.
            location = null;
            log.debug("unknown cdma location");
            return;
        }

        // quarter arc-seconds to degrees
        double d_lat = lat * 6.944444444444444e-05;
        // The factor is 1/14400 (3600 arc-seconds times 4 per degree), so a raw latitude of 576000
        // becomes 40.0 degrees.
        double d_lon = lon * 6.944444444444444e-05;

        // filter out invalid values
        if ((d_lat < -90.) || (90. < d_lat) || (d_lon < -180.) ||
                (180. < d_lon) || (d_lat == 0.) || (d_lon == 0.)) {
            // Out-of-range values and an exact zero on either axis are rejected; a raw longitude
            // of 2600000 gives about 180.56 and clears the fix.
            location = null;
            log.warn("invalid cdma location");
            return;
        }

        // Each update builds a new object, so copies handed out earlier never change.
        location = new LocationFix();
        location.setTimestamp(Timestamp.obtain());
        location.setTime(System.currentTimeMillis());
        location.setLatitude(d_lat);
        location.setLongitude(d_lon);
        location.setNCell(1);

        if (log.isDebugEnabled()) {
            log.debug("cdma location: " + location);
        }
    }

    /**
     * Non-null exactly while tracking; isTracking, startListening and stopTracking all key off it.
     */
    private PhoneStateListener phoneListener;

    /**
     * Does nothing when a listener exists, so repeated starts never register twice; start runs it
     * on the background handler thread.
     */
    final synchronized void startListening() {
        if (phoneListener != null) {
            return;
        }

        phoneListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation cell_location) {
                // Throwable is caught so a failure in one callback is logged and never propagates
                // into the telephony callback.
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("onCellLocationChanged(" + cell_location +
                                  ")");
                    }
                    // Checked only when assertions are enabled; otherwise a non-CDMA location
                    // fails the cast below and is logged by the catch.
                    assert ((cell_location == null) ||
                            (cell_location instanceof CdmaCellLocation));

                    updateLocation((CdmaCellLocation) cell_location);
                } catch (Throwable e) {
                    log.warn("exception in onCellLocationChanged", e);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("onServiceStateChanged(" + serviceState + ")");
                    }

                    // drop the location when the phone is out of service or
                    // powered off
                    int state = serviceState.getState();
                    // Other states, such as in service or emergency only, keep the last fix.
                    if ((state == ServiceState.STATE_OUT_OF_SERVICE) ||
                        (state == ServiceState.STATE_POWER_OFF)) {
                        updateLocation(null);
                    }
                } catch (Throwable e) {
                    log.warn("exception in onServiceStateChanged()", e);
                }
            }
        };

        // The two event flags are combined with a bitwise OR so one listener receives both kinds
        // of callback.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION
                         | PhoneStateListener.LISTEN_SERVICE_STATE);

        CellLocationUpdater.enableLocationUpdates(context, telephony);

        // The request follows listen, so the listener is already registered when any resulting
        // update arrives.
        CellLocationUpdater.requestLocationUpdate();
    }

    /**
     * The key is ignored; each call builds a new provider and can throw the same exceptions as the
     * constructor.
     */
    @Override
    protected LocationProvider createProvider(ContextSource ctxsrc, String key)
            throws LocationProviderException {
        return new CdmaLocationProvider(ctxsrc);
    }

    @Override
    public void start(long updateInterval) {
        if (isTracking()) {
            return;
        }

        // get waits at most five seconds; a timeout or a failure inside startListening reaches the
        // Throwable branch and is only logged, and after a timeout the task may still run later.
        try {
            // register the listener on the background handler
            BackgroundHandler.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    startListening();
                    return null;
                }
            }).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // keep the interrupt status for the caller
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            log.error("", e);
        }
    }

    @Override
    public void startTracking(long updateInterval, float minimumDistance) {
        // The warning is logged on every call, and then tracking starts exactly as start does.
        log.warn("CDMA location provider does not support " +
                 "min distance, ignoring");
        start(updateInterval);
    }

    @Override
    public boolean startPowerSaving() {
        // Always false: this provider has no power saving mode.
        return false;
    }

    @Override
    public synchronized boolean isTracking() {
        return phoneListener != null;
    }

    @Override
    public synchronized void stopTracking() {
        // Does nothing when not tracking, so calling stop twice is harmless.
        if (phoneListener == null) {
            return;
        }

        CellLocationUpdater.disableLocationUpdates(context, telephony);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;

        // Clearing the fix last, under the lock, means getLocation returns null after a stop, and
        // any late updateLocation sees isTracking false and returns.
        location = null;
    }

    @Override
    public synchronized LocationFix getLocation() {
        // Returns a clone so callers cannot alter the stored fix.
        return (location == null) ? null : location.clone();
    }
}
