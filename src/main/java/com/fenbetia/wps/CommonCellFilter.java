/*
 * Accepts cache entries whose key shares at least one cell with the query under
 * CellProvider.COMPARATOR. This lets a partial match keep only entries that still touch a cell the
 * device sees.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.List;
import java.util.Map;

class CommonCellFilter implements Filter
{
    private final List cells;

    CommonCellFilter(final LocationSet loc)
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
        // A positive lcsLengthBy of the query's cells against the entry's cells is taken as one or
        // more cells in common.
        return CollectionUtils.lcsLengthBy(cells, ((LocationSet) entry.getKey()).getCell(),
                CellProvider.COMPARATOR) > 0;
    }
}
