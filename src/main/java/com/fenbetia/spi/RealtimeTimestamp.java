/*
 * Timestamp measured by SystemClock.elapsedRealtime, in milliseconds since boot including deep
 * sleep. newInstance and clone both yield a fresh timestamp of the current time, not a copy of
 * this one.
 */
package com.fenbetia.spi;

import android.os.SystemClock;

public final class RealtimeTimestamp extends Timestamp {

    public RealtimeTimestamp() {
    }

    @Override
    public long now() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    protected Timestamp newInstance() {
        return new RealtimeTimestamp();
    }

    /**
     * @see java.lang.Object#clone()
     */
    protected Object clone() {
        return newInstance();
    }

}
