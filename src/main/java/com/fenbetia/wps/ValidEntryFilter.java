/*
 * Accepts cache entries whose LocationFix value is lac-only. LocationCache2 uses this filter both
 * directly and negated through NotPredicate.
 */
package com.fenbetia.wps;

import com.fenbetia.util.Filter;

import java.util.Map;

class ValidEntryFilter implements Filter
{
    @Override
    public boolean accept(Object o)
    {
        return accept((Map.Entry) o);
    }

    public boolean accept(Map.Entry entry)
    {
        return ((LocationFix) entry.getValue()).isLacOnly();
    }
}
