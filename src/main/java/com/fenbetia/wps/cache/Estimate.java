package com.fenbetia.wps.cache;

import com.fenbetia.wps.Location;

class Estimate {
    final Location location;
    final int[] counts;  // signal strength histogram
    final int delta;  // difference between the matched and the target time stamp

    Estimate(Location location, int[] counts, int delta) {
        this.location = location;
        this.counts = counts;
        this.delta = delta;
    }

    /**
     * Shares the same counts array as the source, so changes to one show in both.
     */
    Estimate(Estimate estimate) {
        this(estimate.location, estimate.counts, estimate.delta);
    }
}
