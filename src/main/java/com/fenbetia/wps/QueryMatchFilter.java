/*
 * Accepts cache entries whose key matches the query on both Wi-Fi and cells, using the query's own
 * wifiMatches and cellMatches. The cell check runs only after the Wi-Fi check passes.
 */
package com.fenbetia.wps;

import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Map;

class QueryMatchFilter implements Filter
{
    private final LocationSet query;

    QueryMatchFilter(LocationSet query)
    {
        this.query = query;
    }

    @Override
    public boolean accept(Object o)
    {
        return accept((Map.Entry) o);
    }

    public boolean accept(Map.Entry entry)
    {
        return query.wifiMatches(((LocationSet) entry.getKey()).getWifi()) &&
                query.cellMatches(((LocationSet) entry.getKey()).getCell());
    }
}
