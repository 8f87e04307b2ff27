/*
 * Keeps only cache entries whose key shares enough access points, matched by MAC address, with the
 * query's AP list captured at construction.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.List;
import java.util.Map;

class ApOverlapFilter implements Filter
{
    private final List apList;
    private final float threshold;

    ApOverlapFilter(final LocationSet loc, final float threshold)
    {
        // The threshold must lie in (0, 1]; at 1.0 the entry must reach full similarity with the
        // query.
        assert 0.f < threshold && threshold <= 1.f;
        apList = loc.getWifi();
        this.threshold = threshold;
    }

    @Override
    public boolean accept(Object o)
    {
        return accept((Map.Entry) o);
    }

    public boolean accept(Map.Entry entry)
    {
        // Uses CollectionUtils.similarity of the query's APs against the entry's APs by MAC; the
        // threshold itself passes.
        return CollectionUtils.similarity(apList, ((LocationSet) entry.getKey()).getWifi(),
                MacAddressed.BY_MAC) >= threshold;
    }
}
