/*
 * Flags GPS indexes matched across both matchFixes passes in pruneMatched, so retainMarked keeps a
 * fix matched by either Wi-Fi or cell.
 */
package com.fenbetia.wps.fixes;

import com.fenbetia.spi.Timed;
import com.fenbetia.wps.LocationFix;

final class MatchFlagger extends MatchCallback {

    MatchFlagger(final boolean[] runningObservedGpsMatch) {
        super();
        this.runningObservedGpsMatch = runningObservedGpsMatch;
    }

    @Override
    void onMatch(final Timed baseObservation, final LocationFix matchObservation, final int matchObservationIndex) {
        // Flags are only ever set, so the second pass cannot undo a first-pass match.
        runningObservedGpsMatch[matchObservationIndex] = true;
    }

    final boolean[] runningObservedGpsMatch;
}
