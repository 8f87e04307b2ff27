/*
 * Wraps a caller's client so it gets a single answer: the first location, an unauthorized error,
 * or a failure once the timeout passes. The manager registers it with period 1, and each outcome
 * removes it through removeClient. The clock starts when the wrapper is built, so the timeout
 * counts from registration.
 */
package com.dravizo.context;

import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

class OneShotLocationClient implements LocationClient
{
    private final LocationClient delegate;
    private final Timestamp clock;
    private final Logger log;

    final PeriodicLocationManager owner;

    OneShotLocationClient(PeriodicLocationManager owner, LocationClient callback)
    {
        this.owner = owner;
        log = Logger.getLogger(getClass());
        clock = Timestamp.obtain();
        delegate = callback;
    }

    // gives up once 15 seconds have passed without a location
    private boolean isTimedOut()
    {
        long elapsed = clock.elapsed();

        if (log.isDebugEnabled())
            log.debug("one shot location has been running for %s (%s max)",
                    DurationFormatter.formatDuration(elapsed),
                    DurationFormatter.formatDuration(15000L));

        return elapsed > 15000;
    }

    private void stop()
    {
        log.debug("stopping one shot location");
        owner.removeClient(this);
    }

    private void failWith(WPSReturnCode errorCode)
    {
        delegate.onError(errorCode);
        stop();
    }

    @Override
    public void onError(WPSReturnCode errorCode)
    {
        if (log.isDebugEnabled())
            log.debug("location error: " + errorCode);

        // Other errors are ignored until the timeout, letting the periodic request keep trying;
        // for example, a server error at 4 seconds is dropped, while one at 16 seconds is
        // forwarded and ends the request.
        if ((errorCode == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) || isTimedOut())
            failWith(errorCode);
    }

    @Override
    public void onLocation(LocationFix fix)
    {
        log.debug("one shot location completed");
        delegate.onLocation(fix);
        stop();
    }

    @Override
    public void onFiltered()
    {
        log.debug("location was filtered");

        if (isTimedOut())
            failWith(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
    }
}
