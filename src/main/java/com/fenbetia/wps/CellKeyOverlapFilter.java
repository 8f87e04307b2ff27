/*
 * Reduces each GSM-family cell with a cell id to one integer key built from MCC, MNC and cell id,
 * and accepts cache entries whose keys overlap the query's keys. The query's keys are built once
 * in the constructor. Each accept call rebuilds the entry's keys into a buffer that is reused
 * across calls. Cells of other types, and cells without a cell id, add no key.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.cell.GsmFamilyCellIdentity;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class CellKeyOverlapFilter implements Filter
{

    private final List sortedCellKeys;
    /**
     * Scratch list refilled on every accept call, so its contents only hold for the latest call.
     */
    private final List entryCellKeys;

    CellKeyOverlapFilter(final LocationSet loc)
    {
        sortedCellKeys = new ArrayList();
        entryCellKeys = new ArrayList();
        collectCellKeys(loc.getCell(), sortedCellKeys);
    }

    private static void collectCellKeys(final List cells, final List out)
    {
        for (CellReading c : (List<CellReading>) cells) {
            Object ci = c.getCell();
            if (ci instanceof GsmFamilyCellIdentity) {
                GsmFamilyCellIdentity ci2 = (GsmFamilyCellIdentity) ci;
                if (ci2.hasCid()) {
                    // hash based on mnc, mcc, and Cell id.
                    int key = (ci2.getPlmn().getMcc() << 26) | (ci2.getPlmn().getMnc() << 16);
                    key = key | ci2.getCid();
                    out.add(key);
                }
            }
        }
        Collections.sort(out);
        CollectionUtils.removeDuplicates(out); // sort is needed!
    }

    @Override
    public boolean accept(Object o)
    {
        return accept((Map.Entry) o);
    }

    public boolean accept(Map.Entry entry)
    {
        entryCellKeys.clear();
        collectCellKeys(((LocationSet) entry.getKey()).getCell(), entryCellKeys);
        // Accepts the entry when lcsLength of its sorted, deduplicated keys against the query's
        // keys is positive; an entry with no usable cells yields an empty list.
        return CollectionUtils.lcsLength(entryCellKeys, sortedCellKeys) > 0;
    }
}
