/*
 * Orders cache entries by the cell count of their LocationFix value, breaking ties by AP count, so
 * CollectionUtils.maxOf picks the entry with the most cells.
 */
package com.fenbetia.wps;

import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.KeyComparator;

import java.util.Map;

class CellCountSortKey extends KeyComparator
{
    public ComparablePair keyOf(Map.Entry e)
    {
        // Example: 3 cells and 1 AP gives (3, 1), which ranks above (2, 8).
        return ComparablePair.of(Integer.valueOf(((LocationFix) e.getValue()).getNCell()),
                Integer.valueOf(((LocationFix) e.getValue()).getNAP()));
    }

    @Override
    public Comparable keyOf(Object o)
    {
        return keyOf((Map.Entry) o);
    }
}
