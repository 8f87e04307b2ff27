/*
 * Orders cache entries by the AP count of their LocationFix value, breaking ties by cell count, so
 * CollectionUtils.maxOf picks the entry with the most APs.
 */
package com.fenbetia.wps;

import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.KeyComparator;

import java.util.Map;

class ApCountSortKey extends KeyComparator
{
    public ComparablePair keyOf(Map.Entry e)
    {
        // Example: 5 APs and 0 cells gives (5, 0), which ranks above (4, 9).
        return ComparablePair.of(Integer.valueOf(((LocationFix) e.getValue()).getNAP()),
                Integer.valueOf(((LocationFix) e.getValue()).getNCell()));
    }

    @Override
    public Comparable keyOf(Object o)
    {
        return keyOf((Map.Entry) o);
    }
}
