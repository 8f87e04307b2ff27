package com.fenbetia.wps;

import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.KeyComparator;

import java.util.Map;

/**
 * With equal lac counts, an entry with 0 APs outranks one with 2.
 */
class LacSortKey extends KeyComparator
{
    // sort by lac count and then by negative ap count.
    public ComparablePair keyOf(Map.Entry e)
    {
        return ComparablePair.of(Integer.valueOf(((LocationFix) e.getValue()).getNLac()),
                Integer.valueOf(-((LocationFix) e.getValue()).getNAP()));
    }

    @Override
    public Comparable keyOf(Object o)
    {
        return keyOf((Map.Entry) o);
    }
}
