/*
 * Runs tiling requests and tile downloads on separate StoppableThreads and keeps the latest thread
 * of each kind so abort can cancel and join them. While abort runs, the aborted flag makes
 * startTiling and startDownload refuse new work until both joins finish. The thread fields are
 * read and written under the object's lock.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.StoppableThread;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.fixes.LocationSet;

import org.jetbrains.annotations.Nullable;

public final class TilingClient {
    /**
     * Volatile because abort writes it outside the lock while the start methods read it inside.
     */
    private volatile boolean aborted = false;
    private StoppableThread tilingThread = null;
    private StoppableThread downloadThread = null;
    private final Logger LOG = Logger.getLogger(TilingClient.class);
    private final WPSAuthentication authentication;
    private final long dataTimeout;
    private final long serviceTimeout;
    private final @Nullable String meta;
    private final @Nullable String requestType;
    private final TilingCallback callback;

    /**
     * Creates a new TilingClient.
     */
    public TilingClient(final WPSAuthentication authentication, final long dataTimeout,
            final long serviceTimeout, final @Nullable String meta, final @Nullable String requestType,
            final TilingCallback callback) {
        this.authentication = authentication;
        this.dataTimeout = dataTimeout;
        this.serviceTimeout = serviceTimeout;
        this.meta = meta;
        this.requestType = requestType;
        this.callback = callback;
    }

    /**
     * Aborts an ongoing tiling request and tile download, and waits for their threads to finish.
     */
    public void abort() throws InterruptedException {
        LOG.info("aborting");

        aborted = true;

        // The threads are snapshotted under the lock so that concurrent starts can't change what
        // gets cancelled and joined. The joins then happen outside the lock, so start calls return
        // false instead of blocking.
        final Thread[] threads = new Thread[2];

        synchronized (this) {
            threads[0] = tilingThread;
            threads[1] = downloadThread;
        }

        // All threads are cancelled before any join, so both stop together rather than one after
        // the other.
        for (int ix = 0; ix < threads.length; ++ix) {
            if (threads[ix] != null) {
                ((StoppableThread)threads[ix]).cancel();
            }
        }

        try {
            for (int ix = 0; ix < threads.length; ++ix) {
                if (threads[ix] != null) {
                    threads[ix].join();
                }
            }
        } finally {
            // Cleared after both joins, or when a join is interrupted, so the client can start
            // again; start calls made during the abort return false.
            aborted = false;
        }
    }

    public boolean startTiling(final IndexedScanList scanInfo, final LocationSet locations,
            final boolean includeAps, final boolean includeCell, final boolean partial) {
        return startTiling(scanInfo, locations, includeAps, includeCell, partial, null, null, null, false);
    }

    /**
     * Starts a tiling request.
     */
    public boolean startTiling(final IndexedScanList scanInfo, final LocationSet locations,
            final boolean includeAps, final boolean includeCell, final boolean partial,
            final @Nullable Boolean immediate, final @Nullable Integer bias, final @Nullable Integer lfSize,
            final boolean partialScan) {
        synchronized (this) {
            if (aborted) {
                return false;
            }

            final WPSAuthentication authParam = authentication;
            // With neither APs nor cells requested, an empty LocationSet replaces the caller's
            // locations.
            final LocationSet locationParam = (!includeAps && !includeCell) ? new LocationSet() : locations;
            final TilingCallback callbackParam = callback;
            // Each timeout is zeroed for an excluded kind. For example, includeAps true and
            // includeCell false passes dataTimeout and 0 for the service timeout.
            final long dataTimeoutParam = includeAps ? dataTimeout : 0;
            final long serviceTimeoutParam = includeCell ? serviceTimeout : 0;
            final String metaParam = meta;
            final String requestTypeParam = requestType;

            // Replaces the previous tiling thread reference; abort only reaches the thread stored
            // here.
            tilingThread = new StoppableThread(new TilingRequestTask(authParam, scanInfo, locationParam,
                        callbackParam, dataTimeoutParam, serviceTimeoutParam, includeAps, includeCell,
                        partial, immediate, bias, lfSize, metaParam, requestTypeParam, partialScan));

            tilingThread.start();

            return true;
        }
    }

    public boolean startDownload(final Tile tile, final int index) {
        // Checked only when assertions are enabled: a cellular tile needs a positive
        // serviceTimeout and an AP tile a positive dataTimeout.
        assert tile.isCellular() ? serviceTimeout > 0 : dataTimeout > 0;

        synchronized (this) {
            if (aborted) {
                return false;
            }

            // The download reports through the same callback as tiling requests, and index comes
            // back in onTileData.
            downloadThread = new StoppableThread(new TileDownloader(tile, callback, index));
            downloadThread.start();

            return true;
        }
    }
}
