package com.fenbetia.wps.fixes;

import java.util.ArrayList;
import java.util.List;

/**
 * Built from GPS fixes matched to access-point or cell records within the given window. The lists
 * are filled during construction.
 */
class Fingerprint
{
    // one cell index per matched GPS fix
    final List cellIds = new ArrayList();

    // satellite counts, accuracies and speeds for the gps fixes
    final List satCounts = new ArrayList();
    final List accuracies = new ArrayList();
    /**
     * speeds holds only fixes with a speed, so it can be shorter than the other lists or empty.
     */
    final List speeds = new ArrayList();

    Fingerprint(List wifi, List gps, long apWindow)
    {
        FingerprintCollector cb = new FingerprintCollector(this);
        // The callback fills this object's lists before the constructor returns.
        LocationSet.matchFixes(gps, wifi, cb, apWindow);
    }
}
