/*
 * Holds a GPS speed with its fix time or, when built empty and fed through addSpeed, a running sum
 * of speeds that callers divide by a sample count to get an average.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;

class SpeedSample implements Timed {
    /* speed, or the sum of speeds */
    private double speed;

    /* the time of the gps fix */
    private final Timestamp fixTime;

    SpeedSample() {
        this(0, null);
    }

    SpeedSample(final double speed, final Timestamp fixTime) {
        // Zero is accepted; only negative speeds are rejected.
        if (speed < 0) {
            throw new IllegalArgumentException("speed must be greater than zero: " + speed);
        }

        this.speed = speed;
        this.fixTime = fixTime;
    }

    @Override
    public Timestamp getTimestamp() {
        return fixTime;
    }

    /**
     * Adds only the speed; this sample's timestamp stays as constructed, null for an empty
     * accumulator.
     */
    void addSpeed(final SpeedSample speedSample) {
        speed += speedSample.speed;
    }

    double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return"speed=" + speed + " age=" + ((fixTime == null) ? "undefined":(fixTime.elapsed()));
    }
}
