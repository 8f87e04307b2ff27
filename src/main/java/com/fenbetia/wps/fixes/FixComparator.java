package com.fenbetia.wps.fixes;

import com.fenbetia.wps.LocationFix;

import java.util.Comparator;

class FixComparator implements Comparator
{
    public FixComparator()
    {
    }

    @Override
    public int compare(final Object a, final Object b) { return compareFix((LocationFix) a, (LocationFix) b); }

    public int compareFix(final LocationFix a, final LocationFix b)
    {
        // Also covers two nulls; otherwise a null fix sorts first.
        if (a == b) return 0;

        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }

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

        /* Fixes with an error estimate sort after those without; then by ascending error. */
        if (a.hasHPE() != b.hasHPE()) {
            // A fix without an HPE sorts before one with an HPE.
            return a.hasHPE() ? 1 : -1;
        }
        if (a.hasHPE()) {
            if ((diff = a.getHPE() - b.getHPE()) != 0) {
                return diff;
            }
        }
        /* Sort by number of satellites used. */
        if ((diff = a.getNSat() - b.getNSat()) != 0) {
            return diff;
        }

        /* Sort by number of registered access points or B.S. */
        if ((diff = a.getNAP() - b.getNAP()) != 0) {
            return diff;
        }
        if ((diff = a.getNCell() - b.getNCell()) != 0) {
            return diff;
        }
        if ((diff = a.getNLac() - b.getNLac()) != 0) {
            return diff;
        }

        /* Sort by IP geolocation. */
        if (a.withIP() != b.withIP()) {
            // Fixes using IP geolocation sort after those that do not.
            return a.withIP() ? 1 : -1;
        }

        /* Sort in ascending order of score. */
        if (a.hasScore() != b.hasScore()) {
            // Unscored fixes sort first; scored fixes sort by ascending score.
            return a.hasScore() ? 1 : -1;
        }

        if (a.hasScore()) {
            if ((diff = Float.compare(a.getScore(), b.getScore())) != 0) return diff;
        }

        /* Sort by number of historical locations. */
        return a.getHistoricalLocationCount() - b.getHistoricalLocationCount();
    }

    private static int compareDouble(final double a, final double b)
    {
        if (Math.abs(a - b) < .000001) {
            return 0;
        }
        return Double.compare(a, b);
    }
}
