/*
 * Splits one scan capacity between current, which takes new scans, and baseline, whose maximum is
 * capacity minus current's distinct-reading total and is updated by a listener on current.
 * takePartialSnapshot moves scans from current into a separate snapshot; clearSnapshot hands them
 * to the baseline, while rollBackSnapshot merges current into the snapshot and makes it current.
 * Only one snapshot may exist at a time.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.WpsConfig;
import com.fenbetia.wps.fixes.LocationSet;

/**
 * Class that maintains different states of a scan list.
 */
public final class SnapshotManager
{
    private final Logger log = Logger.getLogger(SnapshotManager.class);

    IndexedScanList current;
    BoundedScanList baseline;
    private IndexedScanList snapshot;

    final int capacity;

    /**
     * Follows whichever list is current, so a rolled-back snapshot keeps resizing the baseline.
     */
    private final SizeListener sizeListener = new SizeListener()
    {
        public void sizeChanged(final int newSize)
        {
            // Ignores newSize and reads the current field at call time; capacity 100 with 30
            // distinct readings in current limits the baseline to 70.
            baseline.setMaxSize(SnapshotManager.this.capacity - current.getTotalSize());
        }
    };

    public SnapshotManager()
    {
        this(WpsConfig.getScanCacheSize());
    }

    public SnapshotManager(int capacity)
    {
        this.capacity = capacity;

        current = new IndexedScanList(this.capacity);
        // Current is still empty, so the baseline starts at the full capacity, which must be at
        // least 1.
        baseline = new BoundedScanList(this.capacity - current.getTotalSize());

        current.setSizeListener(sizeListener);

        snapshot = null;
    }

    private boolean hasSnapshot()
    {
        return snapshot != null;
    }

    public synchronized IndexedScanList getCurrent()
    {
        return current;
    }

    public synchronized IndexedScanList takePartialSnapshot(final Filter filter)
    {
        if (hasSnapshot())
        {
            throw new IllegalStateException(
                    "The snapshot must be cleared or rolled back before another one is taken");
        }

        if (log.isLoggable())
        {
            log.debug("taking partial snapshot");
        }

        snapshot = new IndexedScanList(capacity);

        // Current's size notification then raises the baseline limit through the listener.
        current.copyScansTo(snapshot, filter);

        return getSnapshot();
    }

    public synchronized void addScan(LocationSet newScan)
    {
        // && binds tighter than ||, so the snapshot is checked only when one exists.
        if (baseline.hasSupersetOf(newScan) || (snapshot != null) && snapshot.hasSupersetOf(newScan))
        {
            log.debug("dropping scan with known superset");
        }
        else
        {
            current.addScan(newScan);
        }
    }

    public synchronized IndexedScanList getSnapshot()
    {
        if (!hasSnapshot())
        {
            throw new IllegalStateException("A snapshot must exist before getSnapshot is called");
        }

        return snapshot;
    }

    public synchronized void removeScan(LocationSet scan)
    {
        current.removeEquivalent(scan);
        // The baseline itself drops the scan if it already holds a superset.
        baseline.addScan(scan);
    }

    public synchronized void clearSnapshot()
    {
        if (!hasSnapshot())
        {
            throw new IllegalStateException("A snapshot must exist for it to be cleared");
        }

        log.debug("clearing snapshot");

        snapshot.moveAllTo(baseline);
        snapshot = null;
    }

    public synchronized void rollBackSnapshot()
    {
        if (!hasSnapshot())
        {
            throw new IllegalStateException("A snapshot must exist for it to be rolled back");
        }

        log.debug("rolling back snapshot");

        // moveAllTo walks from the oldest and addScan prepends, so current's scans land ahead of
        // the snapshot's in their order.
        current.moveAllTo(snapshot);
        current = snapshot;
        snapshot = null;

        current.setSizeListener(sizeListener);
        // The merge notified only the snapshot, which had no listener, so the limit is recomputed
        // here.
        baseline.setMaxSize(capacity - current.getTotalSize());
    }
}
