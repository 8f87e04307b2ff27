package com.fenbetia.wps;

import com.fenbetia.util.Filter;

import java.util.Map;

/**
 * Matches entries whose fix is lac-only; LocationCache2 also negates it to exclude them.
 */
class ValidEntryFilter implements Filter
{
    @Override
    public boolean matches(Object o)
    {
        return matches((Map.Entry) o);
    }

    public boolean matches(Map.Entry entry)
    {
        return ((LocationFix) entry.getValue()).isLacOnly();
    }
}
