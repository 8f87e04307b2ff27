package com.fenbetia.wps.fixes;

import com.fenbetia.wps.WpsConfig;

import java.util.Comparator;

/**
 * Compares scans in stages of growing window size. The first non-zero result decides.
 */
class ScanComparator implements Comparator
{
    /**
     * Decide whether two scans are the same.  We first compare two fingerprints with
     * WpsConfig.getHistoryCollapsingApSmallerWindow MS.  If they are not the same, we compare more
     * records using WpsConfig.getHistoryCollapsingApWiderWindow MS.  If they are still not the
     * same, we compare yet more records using WpsConfig.getHistoryCollapsingCellWindow MS.
     *
     * @param s1 the first set of location fixes
     * @param s2 the second set of location fixes
     *
     * @return a positive value if s1 is more significant than s2, a negative value if s2 is more
     *         significant than s1, and 0 if s1 and s2 are equivalent
     */
    public int compareScans(LocationSet s1, LocationSet s2)
    {
        // A new comparator is made per call; it holds no state.
        Comparator comparator = ComparatorFactory.comparator();

        // check smaller window
        Fingerprint c1 = new Fingerprint(s1.getWifi(), s1.getGps(), WpsConfig.getHistoryCollapsingApSmallerWindow());
        Fingerprint c2 = new Fingerprint(s2.getWifi(), s2.getGps(), WpsConfig.getHistoryCollapsingApSmallerWindow());
        // The wider window and the cell stage run only when this stage finds the scans equivalent.
        int result = comparator.compare(c1, c2);
        if (result != 0) {
            return result;
        }

        // check wider window
        c1 = new Fingerprint(s1.getWifi(), s1.getGps(), WpsConfig.getHistoryCollapsingApWiderWindow());
        c2 = new Fingerprint(s2.getWifi(), s2.getGps(), WpsConfig.getHistoryCollapsingApWiderWindow());
        result = comparator.compare(c1, c2);
        if (result != 0) {
            return result;
        }

        // check cell records
        c1 = new Fingerprint(s1.getCell(), s1.getGps(), WpsConfig.getHistoryCollapsingCellWindow());
        // Cell records take the place of Wi-Fi records here.
        c2 = new Fingerprint(s2.getCell(), s2.getGps(), WpsConfig.getHistoryCollapsingCellWindow());

        return comparator.compare(c1, c2);
    }

    /**
     * Compares two scans, see {@link #compareScans(LocationSet, LocationSet)}.
     *
     * @param a the first set of location fixes
     * @param b the second set of location fixes
     *
     * @return a positive value if a is more significant than b, a negative value if b is more
     *         significant than a, and 0 if a and b are equivalent
     */
    @Override
    public int compare(Object a, Object b)
    {
        // Throws ClassCastException for anything other than a LocationSet.
        LocationSet s1 = (LocationSet)a;
        LocationSet s2 = (LocationSet)b;

        return compareScans(s1, s2);
    }
}
