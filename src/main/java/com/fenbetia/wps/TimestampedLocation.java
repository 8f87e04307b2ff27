/*
 * Pairs a location set with a non-negative UTC millisecond timestamp. create maps every set
 * without beacons to the single shared EMPTY instance.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.fixes.LocationSet;

/**
 * A location set together with a non-negative timestamp.
 */
class TimestampedLocation
{
    /**
     * Shared instance for empty scans, with timestamp 0.
     */
    public static final TimestampedLocation EMPTY = new TimestampedLocation(new LocationSet(), 0L);

    private final LocationSet location;
    private final long timestamp;

    private TimestampedLocation(final LocationSet ss, final long timestamp)
    {
        // A negative time is refused here, so every instance, EMPTY included, holds a value of 0
        // or more.
        if (timestamp < 0L) throw new IllegalArgumentException("timestamp must not be negative");
        this.location = ss;
        this.timestamp = timestamp;
    }

    static TimestampedLocation create(final LocationSet ss, final long utcMillis)
    {
        // For a set with no beacons, the given time is dropped and EMPTY is returned instead.
        if (ss.hasAny()) return new TimestampedLocation(ss, utcMillis);
        return EMPTY;
    }

    private static final byte[] tag = { 'C', 'L', 'T', '0' };
    private static final Logger log = Logger.getLogger(TimestampedLocation.class);

}
