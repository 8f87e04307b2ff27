/*
 * Sets a flag in a shared array for each GPS index that matchFixes reports; anyGpsHit then scans
 * that array for any set flag.
 */
package com.fenbetia.wps.fixes;

import com.fenbetia.spi.Timed;
import com.fenbetia.wps.LocationFix;

class MatchCollector extends MatchCallback {

    MatchCollector(final LocationSet locationSet, final boolean[] runningObservedGpsMatch) {
        super();
        this.locationSet = locationSet;
        this.runningObservedGpsMatch = runningObservedGpsMatch;
    }

    @Override
    void onMatch(final Timed baseObservation, final LocationFix matchObservation, final int matchObservationIndex) {
        // The index counts positions in the same list whose size sized the array.
        runningObservedGpsMatch[matchObservationIndex] = true;
    }

    final LocationSet locationSet;
    final boolean[] runningObservedGpsMatch;
}
