/*
 * Accepts cache entries whose key cells are the same elements as the query's cells under
 * CellProvider.COMPARATOR. The query's cells are captured at construction, and the filter serves
 * the exact cell-only lookup.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.List;
import java.util.Map;

class CellOverlapFilter implements Filter
{
    private final List cells;

    CellOverlapFilter(final LocationSet loc)
    {
        cells = loc.getCell();
    }

    @Override
    public boolean accept(Object o)
    {
        return accept((Map.Entry) o);
    }

    public boolean accept(Map.Entry entry)
    {
        // Both lists are compared as a whole, not for overlap, unlike CommonCellFilter.
        return CollectionUtils.sameElements(((LocationSet) entry.getKey()).getCell(), cells,
                CellProvider.COMPARATOR);
    }

}
