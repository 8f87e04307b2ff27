package com.fenbetia.wps.tiling;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Fixed-length queue of recent scans.
 *
 * <p> Class itself is not thread-safe.
 */
final class RecentScanQueue
{
    private final int capacity;
    /**
     * Newest tile at the head, oldest at the tail.
     */
    private final LinkedList queue;

    /**
     * RecentScanQueue constructor.
     *
     * @param capacity a positive number of tiles to hold. The max size cannot be re-set after
     * construction.
     */
    RecentScanQueue(final int capacity)
    {
        // Checked only with assertions on; with a capacity below one, every added tile is removed
        // again at once.
        assert (capacity > 0);

        this.capacity = capacity;

        this.queue = new LinkedList();
    }

    /**
     * Removes all scans that overlap with the given tile.
     *
     * @param tileT a non-null tile to test for removal.
     * @return the number of tiles removed. If no tiles were matched, returns zero.
     */
    private int removeMatches(final Tile tileT)
    {
        int n = 0;

        for (final Iterator i = queue.iterator(); i.hasNext(); )
        {
            final Tile t = (Tile) i.next();

            if (t.overlaps(tileT))
            {
                i.remove();

                ++n;
            }
        }

        return n;
    }

    /**
     * Add the tile that now represents the scan that was last reported.
     *
     * <p> Scans in the queue that overlap with it are removed first. The oldest scan is dropped
     * when the capacity is exceeded.
     *
     * @param tileT a non-null tile reference to add.
     * @return the number of overlapping scans removed.
     */
    int addScan(final Tile tileT)
    {
        // Overlapping tiles leave before the new one enters, so the new tile is never tested
        // against itself and no held tile overlaps the newest.
        final int n = removeMatches(tileT);

        queue.addFirst(tileT);

        // Each call adds one tile, so the size exceeds capacity by at most one and a single
        // removal is enough.
        if (queue.size() > capacity)
        {
            queue.removeLast();
        }

        return n;
    }

    boolean isEmpty()
    {
        return queue.isEmpty();
    }

    /**
     * Finds a tile that is the same as the one given.
     *
     * @return a non-null reference to a scan that overlaps, or null if nothing matches.
     */
    Tile findMatch(final Tile searchT)
    {
        for (final Iterator i = queue.iterator(); i.hasNext(); )
        {
            final Tile t = (Tile) i.next();

            // Any overlap counts as a match; the newest overlapping tile is returned.
            if (t.overlaps(searchT))
            {
                return t;
            }
        }

        return null;
    }

    /**
     * @param t a non-null tile reference to search.
     * @return true if the tile is known to have been recently-added.
     */
    boolean contains(final Tile t)
    {
        return findMatch(t) != null;
    }

    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();

        for (final Iterator i = queue.iterator(); i.hasNext(); )
        {
            final Tile t = (Tile) i.next();

            if (buf.length() > 0)
            {
                buf.append(", ");
            }

            buf.append(t.getName());
        }

        return buf.toString();
    }
}
