package com.fenbetia.spi;

import android.os.SystemClock;

/**
 * Simple stopwatch class to measure time while at the same time checking for time drifts between monotonic clocks.
 * The time base is {@link SystemClock#elapsedRealtime}, elapsed time since boot including sleep
 */
public class Stopwatch {

    private final long elapsedRealtime;
    private final long uptime;

    private Stopwatch() {
        elapsedRealtime = SystemClock.elapsedRealtime();
        uptime = SystemClock.uptimeMillis();
    }

    /**
     * starts a new stopwatch with a time base of {@link SystemClock#elapsedRealtime}
     *
     * @return the new stopwatch instance
     */
    public static Stopwatch start() {
        return new Stopwatch();
    }


    /**
     * get the time between this stopwatch and the other
     *
     * @implNote the time difference is always positive as long as <code>this</code> is after <code>other</code>.
     * This is typically the case as long as the stopwatch origin was earlier than <code>this</code>.
     * @param other the other stopwatch
     * @return time difference in milliseconds
     */
    public long elapsedRealtimeSince(Stopwatch other) {
        // Negative when other was started later.
        return elapsedRealtime - other.elapsedRealtime;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }

    /**
     * get the time between this stopwatch and the other
     *
     * @param other the other stopwatch
     * @return uptime difference in milliseconds
     * @see #elapsedRealtimeSince(Stopwatch)
     */
    public long uptimeSince(Stopwatch other) {
        return uptime - other.uptime;
    }

    /**
     * difference in the time measured between elapsedRealtime and uptime
     * typically happens as a result of drifts in the two base clocks
     *
     * @implNote the time drift is always positive as long as <code>this</code> is after <code>other</code>.
     * This is typically the case as long as the stopwatch origin was earlier than <code>this</code>.
     * @param other the other stopwatch
     * @return drift in milliseconds
     */
    public long driftSince(Stopwatch other) {
        // uptime stops during deep sleep while elapsedRealtime does not, so this is mostly time
        // spent asleep; e.g. 10000 ms realtime and 4000 ms uptime give 6000.
        return elapsedRealtimeSince(other) - uptimeSince(other);
    }


    /**
     * other is the later stopwatch; this is the share of real time spent awake, capped at 100.
     * E.g. 4000 ms uptime over 10000 ms realtime gives 40.0.
     */
    public double uptimeRatioPercent(Stopwatch other) {
        long realtime = other.elapsedRealtimeSince(this);
        if (realtime == 0) {
            // no measurable real time passed, so none of it was spent asleep
            return 100.0;
        }
        return Math.min(100.0, (double) (other.uptimeSince(this) * 100L) / realtime);
    }

}
