/*
 * Receives each match that LocationSet.matchFixes reports and appends the GPS fix's statistics to
 * the owning Fingerprint's lists.
 */
package com.fenbetia.wps.fixes;

import com.fenbetia.spi.Timed;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WpsConfig;

class FingerprintCollector extends MatchCallback
{
    final Fingerprint fingerprint;

    FingerprintCollector(Fingerprint fingerprint)
    {
        this.fingerprint = fingerprint;
    }

    @Override
    void onMatch(Timed ap, LocationFix gps, int matchCount)
    {
        fingerprint.cellIds.add(Integer.valueOf(matchCount));
        fingerprint.satCounts.add(Integer.valueOf(gps.getNSat()));
        // A fix without HPE counts at the configured floor. Speeds are added only when set, so the
        // speed list can be shorter than the others.
        fingerprint.accuracies.add(Integer.valueOf(gps.hasHPE() ? gps.getHPE() : WpsConfig.getUntrustworthyGpsHpeFloor()));
        if (gps.isSpeedSet()) {
            fingerprint.speeds.add(Double.valueOf(gps.getSpeed()));
        }
    }
}
