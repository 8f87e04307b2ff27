/*
 * Receives each match matchFixes finds: a record, its chosen GPS fix and that fix's index.
 */
package com.fenbetia.wps.fixes;

import com.fenbetia.spi.Timed;
import com.fenbetia.wps.LocationFix;

abstract class MatchCallback {

    abstract void onMatch(Timed baseObservation, LocationFix matchObservation, int matchObservationIndex);
}
