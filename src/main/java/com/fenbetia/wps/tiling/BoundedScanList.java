package com.fenbetia.wps.tiling;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Bounded queue of scans that removes scans that are known to be a subset of another scan.
 */
public class BoundedScanList
{
    private final Logger log = Logger.getLogger(BoundedScanList.class);

    /**
     * Last total reported to the listener; a notification fires only when getTotalSize differs
     * from it.
     */
    private int lastSize;
    /**
     * Newest scan at index 0, oldest at the end; removeOldest and trimming work from the end.
     */
    private final List scans = new LinkedList();

    /**
     * Sum of size() over the held scans, kept in step by prependScan, appendScan, removeEntry and
     * clear.
     */
    private int totalSize;
    private int maxSize;
    private SizeListener sizeListener;

    public BoundedScanList(int maxSize)
    {
        this.maxSize = maxSize;

        if (maxSize < 1)
        {
            throw new IllegalArgumentException("The maxSize must be greater than zero: " + this.maxSize);
        }
    }

    private static boolean isSameScan(LocationSet a, LocationSet b)
    {
        // Equal readings alone are not enough; the GPS readings must match too.
        return a.equals(b) && a.gpsMatches(b);
    }

    /**
     * Test whether a remaining scan of the iterator is a superset of a given scan.
     *
     * @param oldScan the scan to compare.
     * @param iterator an iterator over the scans that may contain the given scan.
     * This iterator will be traversed until a superset is found or no more scans exist.
     */
    protected static boolean supersetIn(LocationSet oldScan, Iterator iterator)
    {
        while (iterator.hasNext())
        {
            final LocationSet s = (LocationSet) iterator.next();

            // Direction matters: the scan being looked up is the receiver, so this is true when s
            // covers oldScan.
            if (oldScan.matches(s))
            {
                return true;
            }
        }

        return false;
    }

    private void dropSubsumedScans(LocationSet newScan)
    {
        ListIterator forward = scans.listIterator();

        while (forward.hasNext())
        {
            // removeAt steps the iterator back, so the next call to next() yields the scan after
            // the removed one.
            if (((LocationSet) forward.next()).matches(newScan))
            {
                log.debug("dropping existing scan because got superset");
                removeAt(forward);
            }
        }
    }

    private void notifyIfSizeChanged()
    {
        final int size = getTotalSize();

        if (lastSize != size)
        {
            // Copied to a local so the null check and the call use the same listener.
            final SizeListener l = sizeListener;

            if (l != null)
            {
                l.sizeChanged(size);
            }
        }

        // Updated even without a listener, so a listener set later is not told of earlier changes.
        lastSize = size;
    }

    /**
     * Removes the scan that follows the given iterator position.
     *
     * @param indexIterator an iterator positioned just before the scan to remove. The iterator
     * is advanced past the scan before the scan is removed.
     */
    protected LocationSet removeEntry(final Iterator indexIterator)
    {
        // The iterator must sit just before the scan; next() then remove() takes out exactly that
        // element.
        final LocationSet oldScan = (LocationSet) indexIterator.next();
        totalSize -= oldScan.size();
        indexIterator.remove();
        return oldScan;
    }

    public synchronized void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
        // Shrinking takes effect at once by dropping the oldest scans; no size notification is
        // sent here.
        trimToMaxSize();
    }

    public synchronized void addScan(LocationSet newScan)
    {
        if (!newScan.hasAny())
        {
            throw new IllegalArgumentException("The scan must contain at least one AP or cell tower");
        }

        // A scan already covered by a held one is ignored, so the list and its size stay
        // unchanged.
        if (!hasSupersetOf(newScan))
        {
            // Runs before the prepend so the new scan is never tested against itself; trimming
            // runs last so only the oldest scans pay for any remaining excess.
            dropSubsumedScans(newScan);
            prependScan(newScan);
            trimToMaxSize();
        }

        notifyIfSizeChanged();
    }

    public synchronized void setSizeListener(final SizeListener sizeListener)
    {
        this.sizeListener = sizeListener;
    }

    public synchronized void moveAllTo(BoundedScanList that)
    {
        // Walks from the oldest scan to the newest; since addScan prepends, the destination keeps
        // the newest-first order. Scans stay in this list, and this list's lock is held while the
        // destination's is taken.
        for (ListIterator i = reverseIterator(); i.hasPrevious(); )
        {
            that.addScan((LocationSet) i.previous());
        }
    }

    /**
     * Moves scans from this list to the end of another list until the given filter accepts
     * the destination list.
     *
     * <p>The scan after which the filter accepts the destination list is taken back out of the
     * destination and stays in this list. After the callback returns true, no more scans will be
     * appended to the other list, and this method will not call the callback again.
     *
     * @param destList the destination scan list.
     * @param callback a filter that determines when to stop looping through scans.
     */
    public synchronized void copyScansTo(BoundedScanList destList, Filter callback)
    {
        for (ListIterator i = scans.listIterator(); i.hasNext(); )
        {
            destList.appendScan((LocationSet) i.next());

            // The first scan always moves, since the filter is only asked once the destination
            // holds two or more.
            if ((destList.size() > 1) && callback.accept(destList))
            {
                // The scan just appended is the destination's last, so removing its oldest takes
                // that scan back out; it was never removed from this list.
                destList.removeOldest();
                break;
            }

            // Only scans the filter let through leave this list.
            removeAt(i);
        }

        notifyIfSizeChanged();
    }

    /**
     * Removes the item at an iterator position from the scans collection.
     *
     * <p>This method initially decrements the iterator. The new iterator position
     * after removal is just before the removed element.
     *
     * @param index the iterator index where removal should occur. The iterator will not be
     * incremented after removal.
     */
    protected void removeAt(final ListIterator index)
    {
        // removeEntry's next() then returns the same element; afterwards next() yields the one
        // that followed.
        assert index.hasPrevious();

        index.previous();
        removeEntry(index);
    }

    public synchronized boolean isEmpty()
    {
        return scans.isEmpty();
    }

    public synchronized int getTotalSize()
    {
        return totalSize;
    }

    /**
     * Remove an existing scan that is the same as the one passed.
     *
     * <p>A scan is the same if it is equal to the passed one and its GPS readings match.
     *
     * <p>If no equivalent scan exists, then this method does nothing.
     *
     * @param scanToRemove a scan to search for.
     */
    public synchronized void removeEquivalent(LocationSet scanToRemove)
    {
        if (isEmpty())
        {
            return;
        }

        for (ListIterator i = scans.listIterator(); i.hasNext(); )
        {
            LocationSet s = (LocationSet) i.next();

            // Only the first equivalent scan is removed.
            if (isSameScan(s, scanToRemove))
            {
                removeAt(i);
                notifyIfSizeChanged();
                return;
            }
        }
    }

    protected int size()
    {
        return scans.size();
    }

    protected void prependScan(LocationSet s)
    {
        // Neither prepend nor append trims or notifies; callers do that.
        scans.add(0, s);
        totalSize += s.size();
    }

    protected void clear()
    {
        this.scans.clear();
        totalSize = 0;
        notifyIfSizeChanged();
    }

    protected void appendScan(LocationSet s)
    {
        this.scans.add(s);
        totalSize += s.size();
    }

    protected ListIterator reverseIterator()
    {
        // Positioned after the last element, so previous() returns the oldest scan.
        return scans.listIterator(scans.size());
    }

    public synchronized boolean hasSupersetOf(LocationSet scanToFind)
    {
        return supersetIn(scanToFind, scans.iterator());
    }

    protected void removeOldest()
    {
        assert !isEmpty();

        removeAt(reverseIterator());
    }

    protected void trimToMaxSize()
    {
        // With maxSize 10 and sizes 4 (newest), 5, 3, the total is 12; dropping the 3 leaves 9. A
        // newest scan larger than maxSize on its own is dropped too.
        while (getTotalSize() > maxSize)
        {
            removeOldest();
        }
    }

    public synchronized int getMaxSize()
    {
        return maxSize;
    }
}
