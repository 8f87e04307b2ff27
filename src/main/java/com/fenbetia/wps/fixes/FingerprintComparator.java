package com.fenbetia.wps.fixes;

import com.fenbetia.util.MathUtil;
import com.fenbetia.wps.WpsConfig;

import java.util.Comparator;

/**
 * Orders fingerprints for history collapsing; 0 means the two collapse into one.
 */
class FingerprintComparator implements Comparator
{
    /**
     * Decide whether two fingerprints are the same. Two fingerprints collapse if they have the same
     * number of cell IDs and the differences of their average satellite counts, average HPE and
     * average speed stay within the configured thresholds.
     *
     * @param c1 the first fingerprint
     * @param c2 the second fingerprint
     *
     * @return a positive value if c1 is more significant than c2, a negative value if c2 is more
     *         significant than c1, and 0 if c1 and c2 are equivalent
     */
    public int compareFingerprints(Fingerprint c1, Fingerprint c2)
    {
        // check if the cell IDs are the same
        if (c1.cellIds.size() != c2.cellIds.size()) {
            // Only the number of cell IDs is compared, not their values. More IDs ranks higher.
            return c1.cellIds.size() - c2.cellIds.size();
        }

        // make sure that the average number of satellites roughly matches
        double nsatDiff = MathUtil.mean(c1.satCounts)-MathUtil.mean(c2.satCounts);
        if (Math.abs(nsatDiff) > WpsConfig.getHistoryCollapsingAvgNsatThreshold()) {
            // More satellites ranks higher.
            return 0 <= nsatDiff ? 1 : -1;
        }

        // make sure that the average HPE values match; the smaller HPE wins
        double hpeDiff = MathUtil.mean(c1.accuracies) - MathUtil.mean(c2.accuracies);
        if (Math.abs(hpeDiff) > WpsConfig.getHistoryCollapsingAvgHpeThreshold()) {
            return hpeDiff < 0 ? 1 : -1;
        }

        // if one has no speed values, declare them the same only if the other has none either
        if (c1.speeds.size() == 0) {
            // A fingerprint without speeds ranks below one with speeds. They are equal only when
            // both lack speeds.
            return c2.speeds.size() <= 0 ? 0 : -1;
        } else if (c2.speeds.size() == 0) {
            return 1;
        }

        // make sure that the average speed values match; the smaller speed wins
        double speedDiff = MathUtil.mean(c1.speeds)-MathUtil.mean(c2.speeds);
        if (Math.abs(speedDiff) > WpsConfig.getGpsCollapsingAvgSpeedThreshold()) {
            return speedDiff < 0 ? 1 : -1;
        }

        // Every average lies within its threshold. Tolerance tests are not transitive, so 0 does
        // not chain across three fingerprints.
        return 0;
    }

    /**
     * Compares two fingerprints, see {@link #compareFingerprints(Fingerprint, Fingerprint)}.
     *
     * @param a the first fingerprint
     * @param b the second fingerprint
     *
     * @return a positive value if a is more significant than b, a negative value if b is more
     *         significant than a, and 0 if a and b are equivalent
     */
    @Override
    public int compare(Object a, Object b)
    {
        // Throws ClassCastException for anything other than a Fingerprint.
        Fingerprint c1 = (Fingerprint)a;
        Fingerprint c2 = (Fingerprint)b;
        return compareFingerprints(c1, c2);
    }
}
