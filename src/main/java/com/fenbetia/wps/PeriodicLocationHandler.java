/*
 * Sits between the periodic location loop and the caller's WPSPeriodicLocationCallback. Each
 * result or location is forwarded to that callback, the continuation the callback returns is kept,
 * and the moment is recorded. Locations reach the ScanScheduler2 before the callback sees them.
 * Iteration counters let shouldAccept reject results older than ones already delivered, and the
 * stored timestamps report how long ago the last output, cell location or street address was
 * produced.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;

class PeriodicLocationHandler implements WPSPeriodicLocationCallback
{
    private final Logger log = Logger.getLogger(PeriodicLocationHandler.class);

    private final WPSPeriodicLocationCallback callback;
    /**
     * Replaced by whatever the callback returns on every onResult and location.
     */
    private WPSContinuation continuation;

    private final ScanScheduler2 cache;

    /**
     * Time of the last result, location or finish, starting at construction.
     */
    private Timestamp latestState;
    /**
     * Stays null until a location with a street address is delivered, so call hasStreetState
     * before streetAge.
     */
    private Timestamp streetState;
    private Timestamp cellState;

    /**
     * Both counters start at -1, so that the first iteration 0 or above is accepted.
     */
    private int lastCellOnlyIteration;
    private int lastIteration;
    private LocationFix lastLocation;

    PeriodicLocationHandler(final WPSPeriodicLocationCallback callback,
            final WPSContinuation continuation,
            final ScanScheduler2 cache)
    {
        this.callback = callback;
        this.continuation = continuation;
        this.cache = cache;

        latestState = Timestamp.obtain();
        streetState = null;
        cellState = null;

        lastCellOnlyIteration = -1;
        lastIteration = -1;
        lastLocation = null;
    }

    long ageSinceLatest(final Timestamp t)
    {
        return latestState.millisUntil(t);
    }

    @Override
    public WPSContinuation onResult(final WPSReturnCode err)
    {
        continuation = callback.onResult(err);
        latestState = Timestamp.obtain();
        // After an error result, getLastLocation returns null until the next location arrives.
        lastLocation = null;
        return continuation;
    }

    public WPSContinuation handleLocationAt(final LocationFix location, final int iteration)
    {
        // A poor fix advances only the cell-only counter, so a later good fix from the same
        // iteration still passes shouldAccept.
        if (location.isPoor()) {
            lastCellOnlyIteration = iteration;
        } else {
            lastIteration = iteration;
        }
        return handleWPSPeriodicLocation(location);
    }

    @Override
    public void onFinished()
    {
        callback.onFinished();
        latestState = Timestamp.obtain();
    }

    boolean shouldAccept(final int iteration, final LocationFix location)
    {
        if (log.isDebugEnabled()) {
            log.debug("checking location iteration [" + iteration + "] against last iteration [" +
                    lastIteration + "] and last cell-only iteration [" + lastCellOnlyIteration +
                    "]");
        }

        if (location == null) {
            // With no fix, the iteration must be strictly newer than both counters.
            return iteration > lastIteration && iteration > lastCellOnlyIteration;
        }

        // Example: lastIteration 4 and lastCellOnlyIteration 5. A poor fix at 5 passes (5>=5,
        // 5>4), a good fix at 4 passes, and a null at 5 fails.
        if (location.isPoor()) {
            return iteration >= lastCellOnlyIteration && iteration > lastIteration;
        } else {
            return iteration >= lastIteration;
        }
    }

    long cellAge(final Timestamp t)
    {
        assert hasCellState();
        return cellState.millisUntil(t);
    }

    boolean hasCellState()
    {
        return cellState != null;
    }

    long streetAge(final Timestamp t)
    {
        assert hasStreetState();
        return streetState.millisUntil(t);
    }

    boolean hasStreetState()
    {
        return streetState != null;
    }

    WPSContinuation getContinuation()
    {
        return continuation;
    }

    LocationFix getLastLocation()
    {
        return lastLocation;
    }

    @Override
    public WPSContinuation handleWPSPeriodicLocation(final WPSLocation location)
    {
        LocationFix loc = (LocationFix) location;

        lastLocation = loc;

        final Timestamp t = Timestamp.obtain();
        // The scheduler is told before the callback runs, with the same timestamp that is later
        // stored in the state fields.
        cache.onLocation(lastLocation, t);

        continuation = callback.handleWPSPeriodicLocation(location);

        // cellState gets set every time any periodic location gets given out
        cellState = t;

        latestState = t;
        if (location.getStreetAddress() != null) {
            streetState = t;
        }
        return continuation;
    }
}
