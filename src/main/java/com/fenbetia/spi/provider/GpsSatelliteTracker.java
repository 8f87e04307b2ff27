/*
 * Registers itself as a GpsStatus listener with the LocationManager and reports satellite counts
 * to a SatelliteListener. start registers on the BackgroundHandler thread and waits up to two
 * seconds for the result; stop removes the listener on the calling thread. On each satellite
 * status event while listening, it counts used and visible satellites both in total and within the
 * configured PRN range. It reports the in-range counts when any satellite has a positive PRN, and
 * the totals otherwise.
 */
package com.fenbetia.spi.provider;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;

import com.fenbetia.spi.BackgroundHandler;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.WpsConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * <p>Helper class to track GPS satellites from Android location manager.</p>
 */
public class GpsSatelliteTracker implements GpsStatus.Listener {
    final LocationManager locationManager;

    private final SatelliteListener       callback;  // Runs on the background thread
    /**
     * Volatile because start and stop write it while onGpsStatusChanged, which can run on another
     * thread, reads it.
     */
    private volatile boolean              listening;

    private final Logger log   = Logger.forClass(GpsSatelliteTracker.class);
    /**
     * Read once when the class is initialized, so the range stays fixed for the life of the
     * process.
     */
    private final static int  minPrn = WpsConfig.getGpsPrnMin();
    private final static int  maxPrn = WpsConfig.getGpsPrnMax();

    public
     GpsSatelliteTracker(final LocationManager locationManager,
                         final SatelliteListener callback) {
        this.locationManager = locationManager;
        this.callback        = callback;
    }

    /**
     * <p>Starts listening satellites.</p>
     *
     * @return {@code true} if listening is started successfully {@code false} otherwise
     */
    public boolean
     start() {
        // A repeated start while listening neither registers again nor waits.
        if (listening) {
            return true;
        }

        try {
            // A timeout, interruption or exception from the task lands in the catch below, leaving
            // listening false.
            listening = (Boolean) BackgroundHandler.submit(
                            new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    return locationManager.addGpsStatusListener(
                                        GpsSatelliteTracker.this
                                    );
                                }
                            }
                        )
                        .get(2, TimeUnit.SECONDS);

            if (listening) {
                log.debug("added gps status (satellite) listener");
            } else {
                log.warn("couldn't add gps status listener (returned false)");
            }
        } catch (Throwable e) {
            log.error("couldn't add gps status listener", e);

            // Queued behind the registration task, so a registration that still runs later is
            // removed again.
            try {
                BackgroundHandler.submit(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            locationManager.removeGpsStatusListener(GpsSatelliteTracker.this);
                            return Boolean.TRUE;
                        }
                    }
                );
            } catch (Throwable t) {
                log.error("couldn't queue gps status listener removal", t);
            }
        }

        // False after a refused, failed or timed-out registration.
        return listening;
    }

    /**
     * <p>Stops listening satellites.</p>
     */
    public void
     stop() {
        // listening is cleared even if removal throws, so a later start tries to register again.
        if (!listening) {
            return;
        }

        try {
            locationManager.removeGpsStatusListener(this);

            log.debug("removed gps status (satellite) listener");
        } catch (Throwable e) {
            log.error("couldn't remove gps status listener", e);
        }

        listening = false;
    }

    @Override
    public void
     onGpsStatusChanged(final int event) {
        if (log.isDebugEnabled()) {
            log.debug("onGpsStatusChanged(" + event + ")");
        }

        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
                // Status events that arrive after stop are dropped.
                if (!listening) {
                    log.debug("not listening for updates");

                    return;
                }

                LocationManager mgr = locationManager;

                if (mgr == null) {
                    log.debug("no LocationManager instance available");

                    return;
                }

                final GpsStatus status;

                try {
                    // Passing null asks the LocationManager for a new GpsStatus object on each
                    // event.
                    status = mgr.getGpsStatus(null);
                } catch (NullPointerException e) {
                    log.warn("got NPE while calling LocationManager.getGpsStatus", e);

                    return;
                }

                boolean validPrns = false;
                int     countUsed = 0;
                int     countAll  = 0;
                int     validUsed = 0;
                int     validAll  = 0;

                for (GpsSatellite sat : status.getSatellites()) {
                    int prn = sat.getPrn();

                    // Records whether any satellite carries a positive PRN, which decides which
                    // pair of counts is reported.
                    validPrns |= (prn > 0);

                    // For example, with a range of 1 to 32 and satellites at PRN 5 (used), PRN 40
                    // (used) and PRN 12, the in-range counts are 1 used of 2 and the totals are 2
                    // of 3; because a PRN is positive, 1 and 2 are reported.
                    if ((minPrn <= prn) && (prn <= maxPrn)) {
                        ++validAll;

                        if (sat.usedInFix()) {
                            ++validUsed;
                        }
                    }

                    ++countAll;

                    if (sat.usedInFix()) {
                        ++countUsed;
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(
                        "satellite count is now " +
                        validUsed + '/' + validAll + " of total " + countUsed + '/' + countAll
                    );
                }

                if (validPrns) {
                    callback.onSatelliteCount(validUsed, validAll);
                } else {
                    // When every PRN is zero or negative, the range cannot apply, so the
                    // unfiltered totals are reported.
                    callback.onSatelliteCount(countUsed, countAll);
                }

                break;
        }
    }
}
