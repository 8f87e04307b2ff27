package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;

/* the sum of samples of scanned AP counts, APs, and HPE. used to compute the average of a period */
class ScanSample implements Timed {
    /* the number of access points that were scanned */
    private int numScannedAPs;

    /* the number of access points that had positions */
    private int accessPointCount;

    /* the horizontal positioning error */
    private int horizontalError;

    /* number of fixes that were indicated to be stationary */
    private int stationaryCount;

    /* the time at which this scan was sampled */
    private final Timestamp fixTime;

    /**
     * Accumulator form: all sums start at zero and there is no time.
     */
    ScanSample() {
        this(0, 0, 0, false, null);
    }

    ScanSample(final int numScannedAPs, final int accessPointCount, final int horizontalError, final boolean wasStationary, final Timestamp fixTime) {
        if (numScannedAPs < 0 || accessPointCount < 0 || horizontalError < 0) {
            throw new IllegalArgumentException("numScannedAPs, nap, and hpe must each be greater than zero");
        }

        this.numScannedAPs = numScannedAPs;
        this.accessPointCount = accessPointCount;
        this.horizontalError = horizontalError;
        // Stored as 0 or 1, so summing samples counts the stationary scans.
        this.stationaryCount = wasStationary ? 1:0;
        this.fixTime = fixTime;
    }

    @Override
    public Timestamp getTimestamp() {
        return fixTime;
    }

    /**
     * add the variable states of another history with this
     */
    void addHistory(final ScanSample scanSample) {
        numScannedAPs += scanSample.numScannedAPs;
        accessPointCount += scanSample.accessPointCount;
        horizontalError += scanSample.horizontalError;
        stationaryCount += scanSample.stationaryCount;
        // These assertions trip if a sum wraps past the int range.
        assert numScannedAPs >= 0;
        assert accessPointCount >= 0;
        assert horizontalError >= 0;
        assert stationaryCount >= 0;
    }

    int getNumScannedAPs() {
        return numScannedAPs;
    }

    int getAccessPointCount() {
        return accessPointCount;
    }

    int getHorizontalError() {
        return horizontalError;
    }

    int getStationaryCount() {
        return stationaryCount;
    }

    @Override
    public String toString() {
        return "numScannedAPs=" + numScannedAPs + " nap=" + accessPointCount + " hpe=" + horizontalError +
            " stationary=" + stationaryCount + " age=" + ((fixTime == null) ? "undefined":(fixTime.elapsed()));
    }
}
