/*
 * Keeps a scan list whose size is counted in distinct readings rather than in scans. Each scan
 * added through prependScan or appendScan has its wifi, cell and GPS entries counted in three
 * reference-count maps, and removeEntry, which removeAt goes through, subtracts them again.
 * getTotalSize sums the three map sizes, and that sum drives trimming and size notifications in
 * the base class.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Size-bounded scan list that provides indexes for access points, cell towers and networks.
 */
public final class IndexedScanList extends BoundedScanList
{
    /**
     * Each map goes from a reading to a RefCount of the held scans containing it; a key stays only
     * while its count is positive.
     */
    private Map apCounts = new HashMap();
    private Map towerCounts = new HashMap();
    /**
     * GPS keys are compared and ordered by LocationFix.ORDER rather than equals, so getNetworkKeys
     * iterates in that order.
     */
    private Map networkCounts = new TreeMap(LocationFix.ORDER);

    public IndexedScanList(final int maxSize)
    {
        super(maxSize);

        clear();
    }

    /**
     * A new key starts at 1; adding wifi readings {A,B} then {B,C} gives A:1, B:2, C:1, so the AP
     * count is 3, not 4.
     */
    private static void increment(Map counts, Object key)
    {
        RefCount ap = (RefCount) counts.get(key);

        if (ap == null)
        {
            counts.put(key, new RefCount(1));
        }
        else
        {
            assert (ap.count > 0);

            ap.count++;

            // guards against overflow
            if (ap.count <= 0)
            {
                ap.count = 1;
            }
        }
    }

    /**
     * Drops the key once its count reaches zero, so map sizes count only readings still held; an
     * uncounted key is ignored when assertions are off.
     */
    private static void decrement(final Map mapRef, final Object key)
    {
        final RefCount value = (RefCount) mapRef.get(key);

        if (value == null)
        {
            assert false;

            return;
        }

        assert (value.count > 0);

        --value.count;

        if (value.count <= 0)
        {
            mapRef.remove(key);
        }
    }

    /**
     * Counts the readings of a scan in the indexes.
     */
    private void indexScan(final LocationSet e)
    {
        for (Iterator i = e.getWifi().iterator(); i.hasNext(); )
        {
            increment(apCounts, i.next());
        }

        for (Iterator i = e.getCell().iterator(); i.hasNext(); )
        {
            increment(towerCounts, i.next());
        }

        for (Iterator i = e.getGps().iterator(); i.hasNext(); )
        {
            increment(networkCounts, i.next());
        }
    }

    /**
     * super.removeEntry advances the iterator and removes the scan before its readings are
     * uncounted; removing {A,B} from the example above removes A and leaves B at 1.
     */
    @Override
    protected LocationSet removeEntry(Iterator indexIterator)
    {
        assert (indexIterator.hasNext());

        //
        // Increments position
        //
        LocationSet e = super.removeEntry(indexIterator);

        for (Iterator i = e.getWifi().iterator(); i.hasNext(); )
        {
            decrement(apCounts, i.next());
        }

        for (Iterator i = e.getCell().iterator(); i.hasNext(); )
        {
            decrement(towerCounts, i.next());
        }

        for (Iterator i = e.getGps().iterator(); i.hasNext(); )
        {
            decrement(networkCounts, i.next());
        }

        return e;
    }

    @Override
    public synchronized int getTotalSize()
    {
        return getApCount() + getTowerCount() + getNetworkCount();
    }

    @Override
    protected void prependScan(final LocationSet e)
    {
        super.prependScan(e);

        indexScan(e);
    }

    @Override
    public synchronized void clear()
    {
        apCounts.clear();
        towerCounts.clear();
        networkCounts.clear();

        super.clear();
    }

    @Override
    protected void appendScan(LocationSet e)
    {
        super.appendScan(e);

        indexScan(e);
    }

    /**
     * Stops with one scan left, so a single scan with more distinct readings than the max size is
     * kept.
     */
    @Override
    protected void trimToMaxSize()
    {
        while (getTotalSize() > getMaxSize() && size() > 1)
        {
            removeOldest();
        }
    }

    public synchronized int getApCount()
    {
        return apCounts.size();
    }

    public synchronized int getTowerCount()
    {
        return towerCounts.size();
    }

    public synchronized int getNetworkCount()
    {
        return networkCounts.size();
    }

    /**
     * Returns the map's live key view, which changes as scans are later added or removed.
     */
    public synchronized Set getApKeys()
    {
        return apCounts.keySet();
    }

    public synchronized Set getTowerKeys()
    {
        return towerCounts.keySet();
    }

    public synchronized Set getNetworkKeys()
    {
        return networkCounts.keySet();
    }
}
