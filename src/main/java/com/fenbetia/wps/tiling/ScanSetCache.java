package com.fenbetia.wps.tiling;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.wps.MaxAgeTimedCache;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Timed cache of sorted, unique reading lists (scan sets).
 */
final class ScanSetCache
{
    private final Comparator comparator;
    /**
     * Used as a timed set: each key is a stored scan list, each value Boolean.TRUE.
     */
    private final MaxAgeTimedCache entries;

    /**
     * Scan set cache constructor.
     *
     * @param maxAge maximum age of an entry.
     * @param comparator scan comparator function.
     */
    ScanSetCache(final long maxAge, final Comparator comparator)
    {
        this.comparator = comparator;
        this.entries = new MaxAgeTimedCache(maxAge);
    }

    /**
     * Search the collection for a stored entry that matches the searched list.
     *
     * @param searchedList a set of readings to compare with the stored scan sets.
     * @return the first matching entry in the collection, or null if no entry matches.
     */
    private List findMatch(List searchedList)
    {
        for (final Iterator i = entries.iterator(); i.hasNext(); )
        {
            final Map.Entry e = (Map.Entry) i.next();

            // The searched list is the first argument, so a stored entry matches when it covers
            // the searched list; the first in iteration order wins.
            if (CollectionUtils.isSubsetOfBy(searchedList, (Collection) e.getKey(), comparator))
            {
                return (List) e.getKey();
            }
        }

        return null;
    }

    /**
     * Removes all entries that are contained within the given scan list.
     *
     * @param scans the scan list to compare the stored entries with.
     */
    private void removeMatches(final List scans)
    {
        for (final Iterator i = entries.iterator(); i.hasNext(); )
        {
            final Map.Entry e = (Map.Entry) i.next();

            // Argument order is reversed from findMatch: stored entries that the new list covers
            // are dropped.
            if (CollectionUtils.isSubsetOfBy((Collection) e.getKey(), scans, comparator))
            {
                i.remove();
            }
        }
    }

    void store(final List scans)
    {
        store(scans, Timestamp.obtain());
    }

    /**
     * Saves an entry to the collection, after removing the stored entries contained within it.
     *
     * @param scans this scan set should not be used after this function is called.
     * @param timestamp the time of entry creation.
     */
    void store(final List scans, final Timestamp timestamp)
    {
        // Input must be non-empty, duplicate-free and sorted by the comparator; this is checked
        // only with assertions enabled.
        assert (!scans.isEmpty());

        assert (CollectionUtils.isUnique(scans, comparator));
        assert (CollectionUtils.isSortedBy(scans, comparator));

        // Drops the entries the new list covers before adding it; an entry that covers the new
        // list is kept alongside it.
        removeMatches(scans);

        // The list itself becomes the key, which is why callers must not reuse it.
        entries.put(scans, Boolean.TRUE, timestamp);
    }

    /**
     * Removes possibly-contained entry from the collection.
     *
     * @param scans the entry to test for removal.
     * @return true if the entry existed in the collection, and it was removed, or false if the
     * list entry was not found in the collection,
     */
    boolean tryRemove(final List scans)
    {
        return tryRemove(scans, Timestamp.obtain());
    }

    /**
     * Removes possibly-contained entry from the collection.
     *
     * @param scans the entry to test for removal.
     * @param timestamp the current time, used to evict expired entries first.
     * @return true if the entry existed in the collection, and it was removed, or false if the
     * list entry was not found in the collection,
     */
    boolean tryRemove(final List scans, final Timestamp timestamp)
    {
        assert (!scans.isEmpty());

        assert (CollectionUtils.isUnique(scans, comparator));
        assert (CollectionUtils.isSortedBy(scans, comparator));

        // Expired entries go first so only live entries can match; store does not evict.
        entries.evictExpired(timestamp);

        final List match = findMatch(scans);

        if (match == null)
        {
            return false;
        }

        // Only one entry is removed, even if several cover the list.
        entries.remove(match);

        return true;
    }
}
