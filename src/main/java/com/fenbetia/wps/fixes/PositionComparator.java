package com.fenbetia.wps.fixes;

import com.fenbetia.wps.LocationFix;

import java.util.Comparator;

/**
 * Comparator class for GPS ObservedLocation objects.
 */

/* package */ class PositionComparator implements Comparator
{
    @Override
    public int compare(final Object a, final Object b) { return compareFix((LocationFix) a, (LocationFix) b); }

    /**
     * The tolerance is not transitive: 0, 0.0000006 and 0.0000012 give two equal neighbouring
     * pairs, but the outer pair differs.
     */
    public int compareFix(final LocationFix a, final LocationFix b)
    {
        /*
         * Coordinates that differ by less than a millionth of a degree
         * compare as equal.
         */
        int diff;

        if ((diff = compareDouble(a.getLatitude(), b.getLatitude())) != 0) {
            return diff;
        }
        if ((diff = compareDouble(a.getLongitude(), b.getLongitude())) != 0) {
            return diff;
        }

        /* Sort by altitude. */
        if (a.hasAltitude() != b.hasAltitude()) {
            // A fix without altitude sorts before one with altitude.
            return a.hasAltitude() ? 1 : -1;
        }
        if (a.hasAltitude() && (diff = compareDouble(a.getAltitude(), b.getAltitude())) != 0) {
            return diff;
        }

        /*
         * Then by ascending horizontal position error, then by ascending
         * number of satellites.
         */
        if ((diff = a.getHPE() - b.getHPE()) != 0) return diff;
        return a.getNSat() - b.getNSat();
    }

    private static int compareDouble(final double a, final double b)
    {
        if (Math.abs(a - b) < .000001) {
            return 0;
        }
        return Double.compare(a, b);
    }

}
