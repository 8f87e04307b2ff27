/*
 * Decides when to ask a location server for tile lists, then downloads the returned tiles one at a
 * time, saves each to a file and opens it in one of three tile collections: user AP, AP and cell.
 * A scan passed to addScan is added to the scan history and checked against the cached tiles; if
 * the main tile is unknown, stale or too many APs are unknown, scheduleRq sets the pending-request
 * flags. postTilingRq asks the NetworkSession for a session, and onNetworkStart then sends the
 * request or resumes downloads. TilingClient callbacks build the download queues in
 * onTilingResult, and each finished or failed download calls downloadNextTile again until the
 * queues are empty. Nearly all mutable state is guarded by the instance monitor, and a few fields
 * are volatile because unsynchronized callbacks read or write them. The request-size thresholds
 * grow after enough data has been sent successfully, fall back to the defaults on failure, and can
 * be pinned by a server-supplied limit.
 */
package com.fenbetia.wps.tiling;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.spi.connection.ConnectionInfo;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionState;
import com.fenbetia.spi.connection.ConnectionInfo.ConnectionType;
import com.fenbetia.spi.http.LogEvents;
import com.fenbetia.spi.network.NetworkSession;
import com.fenbetia.spi.network.NetworkSessionListener;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.CollectionUtils.AndPredicate;
import com.fenbetia.util.CollectionUtils.NotPredicate;
import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.Filter;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.TilingListener;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WPSContinuation;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.WpsConfig;
import com.fenbetia.wps.WpsXmlBuilder;
import com.fenbetia.wps.cache.LookupCache.ApType;
import com.fenbetia.wps.cache.Hit;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.cache.Observation;
import com.fenbetia.wps.fixes.LocationSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Callbacks from TilingClient, the public entry points and onNetworkStart all lock this instance
 * before touching the queues, flags or counters. onMaxRqSize and onMaxRqSizeMissing do not lock,
 * which is why the request-size fields they change are volatile.
 */
public final class TilingManager implements NetworkSessionListener {
    private static final boolean ASSERTIONS_OFF = true;
    /**
     * These four values are read from WpsConfig once, when the class loads, and are shared by
     * every instance.
     */
    private static final Pair defaultRqSizes = WpsConfig.getDefaultRqSizes();
    private static final Pair maxRqSizes = WpsConfig.getLargeRqSizes();
    /**
     * A negative value turns request-size growth off, because increaseRqSizes only acts when this
     * is zero or more.
     */
    private static final int rqIncreaseThreshold = WpsConfig.getLargeTilingRqHistoryThreshold();
    private static final int defaultRqMaxSize = WpsConfig.getMaxTilingRqSize();
    /**
     * Holds the time of the last AP request sent on external power and a network connection.
     * shouldPowerWifi uses it to space out those requests, and onPowerChanged clears it when
     * external power is lost.
     */
    private Timestamp powerWifiTimer;
    /**
     * Holds the time the last tile list arrived. Tiles downloaded for that list are opened with
     * this timestamp.
     */
    Timestamp responseTimer;
    /**
     * Set each time a cell-only request comes back with no cell tiles. sendTilingRq compares it
     * with the configured timeout before trying cell-only again.
     */
    Timestamp cellOnlyTimer;
    /**
     * Holds the estimated size of the snapshot just sent. It is added to accumulatedRqSize only
     * when the response succeeds.
     */
    volatile long pendingRqSize;
    /**
     * Running total of the sizes of successful requests. Once it reaches rqIncreaseThreshold, the
     * thresholds switch to the large sizes. It is reset when the sizes are reverted or unclamped.
     */
    volatile long accumulatedRqSize;
    /**
     * True while a server-supplied limit pins rqSizes. While it is set, increaseRqSizes and
     * revertRqSizes leave the sizes alone.
     */
    private volatile boolean rqSizesClamped;
    /**
     * Holds the main AP tile computed locally just before the last AP request. onTilingResult
     * compares it with the main tile the server returns.
     */
    Tile expectedMainTile;
    /**
     * Holds the scan sent with the last request that asked for AP tiles, or null for a cell-only
     * request. handleUnexpectedMainTile reuses it.
     */
    private LocationSet rqScan;
    private final TilingCallback clientListener = new TilingCallback() {
        @Override
        public void onMaxRqSizeMissing() {
            // Drops a server-imposed limit and restores the default sizes. This happens only if a
            // limit was in force.
            unclampRqSizes();
        }

        // A server limit sets both thresholds to the same value, capped at
        // WpsConfig.getMaxTilingRqSize(). For example, 9000 with a config maximum of 8000 gives (8000,
        // 8000).
        @Override
        public void onMaxRqSize(int maxSize) {
            clampRqSizes(maxSize);
        }

        // The whole tiling request failed. The request state and snapshot are rolled back, and the
        // network session ends.
        @Override
        public void onError(int code, String message) {
            TilingManager.this.log.error("TilingClient fired tiling failure (" + code + ") " + message);
            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.responseEvent("TilingRS", null, code, message));
            }

            synchronized(TilingManager.this) {
                TilingManager.this.handleRqFailure();
                TilingManager.this.networkSession.terminate();
                // A search over every cached tile runs only if the main tile was missing, no local
                // main tile was found, and the tuning check is the same one decideWifiRq uses
                // before a lookup. The search uses the last scan's APs.
                if (TilingManager.this.mainTileMissing && TilingManager.this.expectedMainTile == null && (TilingManager.this.tuningScan == null || CollectionUtils.compareElements(TilingManager.this.tuningScan.getWifi(), TilingManager.this.lastScan.getWifi(), MacAddressed.BY_MAC) <= 0)) {
                    TilingManager.this.log.debug("moved out of main tile, looking up last scan in all tiles");
                    TilingManager.this.deepSearch(TilingManager.this.lastScan.getWifi());
                }
            }
        }

        @Override
        public void onTileData(Tile tile, InputStream data, long contentLength, int index) {
            TilingManager.this.log.debug("received TileRS");
            File file = new File(TilingManager.this.tileFilePath(tile));
            boolean success = true;
            long savedSize = 0L;
            boolean writeFailed = false;
            FileOutputStream output = null;

            try {
                output = new FileOutputStream(file);
                savedSize = TilingManager.copyTileData(output, data);
                // A contentLength of zero or less is treated as unknown and accepted. For example,
                // -1 passes, while 2048 bytes saved against a declared 4096 fails.
                if (savedSize == contentLength || contentLength <= 0L) {
                    if (TilingManager.this.log.isDebugEnabled()) {
                        TilingManager.this.log.debug("tile " + tile + " is downloaded and successfully saved as " + file);
                    }
                } else {
                    TilingManager.this.log.error("tile size [" + savedSize + "] doesn't match Content-Length [" + contentLength + "]");
                    success = false;
                }
            } catch (SaveException saveError) {
                writeFailed = true;
                success = false;
                TilingManager.this.log.warn("failed to save tile " + tile, saveError);
            } catch (IOException ioError) {
                success = false;
                TilingManager.this.log.warn("error when saving tile " + tile, ioError);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException closeError) {
                        TilingManager.this.log.warn("couldn't close file output stream", closeError);
                    }
                }

            }

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.responseEvent("TileRS", success ? WPSReturnCode.WPS_OK : WPSReturnCode.WPS_ERROR));
            }

            synchronized(TilingManager.this) {
                if (success) {
                    // The saved file is parsed again with the size actually written, so the opened
                    // tile describes what is on disk.
                    Tile downloaded = Tile.fromFile(file, savedSize);
                    if (downloaded == null) {
                        TilingManager.this.log.error("couldn't read downloaded tile");
                    } else {
                        // The download time is stamped on the tile. tileNeedsUpdate uses it to
                        // avoid fetching the same stale tile again too soon.
                        downloaded.setCallback(Timestamp.obtain());
                        if (!TilingManager.ASSERTIONS_OFF && TilingManager.this.responseTimer == null) {
                            throw new AssertionError();
                        }

                        TilingManager.this.openTile(index, downloaded, TilingManager.this.responseTimer);
                    }
                } else if (file.exists() && !file.delete()) {
                    TilingManager.this.log.error("couldn't remove partially loaded file " + file);
                }

                // Tuning bookkeeping applies only to a user AP tile downloaded after the tuning
                // point. A success ends the wait for tuned data. Only write failures count toward
                // the limit of 3, so a size mismatch or read error retries without limit.
                if (TilingManager.this.tuningScan != null && TilingManager.this.tileDownloadCount > TilingManager.this.tileCountAtTuning && TilingManager.isUserApTile(tile)) {
                    if (success) {
                        TilingManager.this.log.debug("fetch of tuned data complete");
                        TilingManager.this.tuningScan = null;
                    } else if (writeFailed) {
                        ++TilingManager.this.tuningFailureCount;
                        if (TilingManager.this.tuningFailureCount >= 3) {
                            TilingManager.this.log.debug("cancelling fetch of tuned data because of too many failed attempts to write the tile");
                            TilingManager.this.tuningScan = null;
                        }
                    }
                }
            }

            // This is called after the lock is released. downloadNextTile takes the lock itself
            // and starts the next queued tile or ends the session.
            TilingManager.this.downloadNextTile();
        }

        @Override
        public void onTilingResult(List returnedApTiles, List returnedUserApTiles, boolean userApPriority, List returnedCellTiles) {
            if (TilingManager.this.log.isDebugEnabled()) {
                TilingManager.this.log.debug("location server returned " + (returnedApTiles.size() + returnedUserApTiles.size() + returnedCellTiles.size()) + " tiles " + "(" + returnedApTiles.size() + " ap, " + returnedUserApTiles.size() + " user ap, " + returnedCellTiles.size() + " cell)");
            }

            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.responseEvent("TilingRS", WPSReturnCode.WPS_OK));
            }

            synchronized(TilingManager.this) {
                // An active tuning scan, or the server's own flag, puts user AP tiles at the head
                // of each download group.
                boolean userApFirst = TilingManager.this.tuningScan != null || userApPriority;
                if (!TilingManager.ASSERTIONS_OFF && !TilingManager.this.tilingRunning) {
                    throw new AssertionError();
                }

                // The flags that were sent are copied and then cleared, so a new request can be
                // scheduled while these tiles download.
                boolean requestedAp = TilingManager.this.wantApTiles;
                boolean requestedCell = TilingManager.this.wantCellTiles;
                TilingManager.this.tilingRunning = false;
                TilingManager.this.wantApTiles = false;
                TilingManager.this.wantCellTiles = false;
                TilingManager.this.forceFullRq = false;
                // An empty AP answer for a scan that had APs is remembered. sendTilingRq can then
                // skip asking again for the same set of APs.
                if (requestedAp && !TilingManager.this.lastScan.getWifi().isEmpty() && returnedApTiles.isEmpty()) {
                    if (!TilingManager.ASSERTIONS_OFF && !returnedUserApTiles.isEmpty()) {
                        throw new AssertionError();
                    }

                    TilingManager.this.log.debug("adding entry to null ap tile cache");
                    TilingManager.this.apNullCache.store(TilingManager.this.lastScan.getWifi());
                }

                // isEmptyTileList also treats a list whose first tile has size zero as empty. Only
                // a failure on a cell-only request counts toward the cell back-off.
                if (requestedCell && !TilingManager.this.lastScan.getCell().isEmpty() && TilingManager.isEmptyTileList(returnedCellTiles)) {
                    TilingManager.this.log.debug("adding entry to null cell tile cache");
                    TilingManager.this.cellNullCache.store(TilingManager.this.lastScan.getCell());
                    if (!requestedAp) {
                        ++TilingManager.this.failedCellRqCount;
                        TilingManager.this.cellOnlyTimer = Timestamp.obtain();
                        if (TilingManager.this.log.isDebugEnabled()) {
                            TilingManager.this.log.debug("last " + TilingManager.this.failedCellRqCount + " cell-only TilingRQ's returned no tiles");
                        }
                    }
                }

                // The sent size is counted only here, on success, so failed requests never push
                // the thresholds up.
                TilingManager.this.accumulatedRqSize += TilingManager.this.pendingRqSize;
                TilingManager.this.increaseRqSizes();
                // On success the snapshot is cleared. On failure handleRqFailure rolls it back
                // instead, so the scans can be sent again.
                TilingManager.this.scanHistory.clearSnapshot();
                if (requestedAp && !returnedApTiles.isEmpty()) {
                    if (!TilingManager.ASSERTIONS_OFF && ((Tile)returnedApTiles.get(0)).getSize() <= 0L && TilingManager.isEmptyTileList(returnedUserApTiles)) {
                        throw new AssertionError();
                    }

                    Tile mainTile = (Tile)returnedApTiles.get(0);
                    // If the tile list was requested before the tuning point, its main tile may
                    // come from stale data, so it is not added to the main tile set.
                    if (TilingManager.this.tuningScan != null && TilingManager.this.rqSentCount <= TilingManager.this.rqCountAtTuning) {
                        if (TilingManager.this.log.isDebugEnabled()) {
                            TilingManager.this.log.debug("not adding " + mainTile + " to main tile set since it was requested before this tuning");
                        }
                    } else {
                        if (!TilingManager.this.mainTileSet.contains(mainTile)) {
                            // The failed-cell counter resets only when a new main tile appears,
                            // because a new AP area may give different cell results.
                            TilingManager.this.resetCellFailures();
                            TilingManager.this.mainTileSet.addScan(mainTile);
                            if (TilingManager.this.log.isDebugEnabled()) {
                                TilingManager.this.log.debug("added " + mainTile + " to main tile set: " + TilingManager.this.mainTileSet);
                            }
                        } else if (TilingManager.this.log.isDebugEnabled()) {
                            TilingManager.this.log.debug("not adding " + mainTile + " to main tile set since it has intersecting tiles: " + TilingManager.this.mainTileSet);
                        }

                        if (TilingManager.this.expectedMainTile != null && !TilingManager.this.expectedMainTile.overlaps(mainTile)) {
                            TilingManager.this.log.debug("the returned main tile does not match " + TilingManager.this.expectedMainTile + " that we calculated");
                            TilingManager.this.handleUnexpectedMainTile(mainTile);
                        }
                    }
                }

                if (requestedCell && !returnedCellTiles.isEmpty()) {
                    TilingManager.this.failedCellRqCount = 0;
                }

                // This value is read before the queues are replaced. A download chain that is
                // already running keeps going on the new queues, and a second chain is started
                // only if none was active.
                boolean wasDownloading = TilingManager.this.hasPendingDownloads();
                int tileLimit = TilingManager.this.rqSizeLimit();
                Timestamp now = Timestamp.obtain();
                TilingManager.this.responseTimer = now;
                // The AP queue is rebuilt when AP tiles were asked for. It is also rebuilt when an
                // older queue is still pending and this answer carries AP or user AP tiles.
                if (requestedAp || TilingManager.this.apTilesPending && (!returnedApTiles.isEmpty() || !returnedUserApTiles.isEmpty())) {
                    // Each list is filtered and then transposed into groups by position. For
                    // example, user AP [U1,U2] and AP [A1,A2,A3] become [[U1,A1],[U2,A2],[A3]],
                    // and only the head of each group is announced to the listener.
                    TilingManager.this.apTileQueue = TilingManager.this.transposeTiles(Arrays.asList(TilingManager.this.filterOversizedTiles(userApFirst ? returnedUserApTiles : returnedApTiles), TilingManager.this.filterOversizedTiles(userApFirst ? returnedApTiles : returnedUserApTiles)));
                    // Cached tiles that intersect any returned tile are opened before the queue is
                    // cut down. Their timestamps are refreshed when the versions match.
                    TilingManager.this.openIntersectingTiles(TilingManager.this.apTileQueue, true, now);
                    // The queue is limited to the number of groups allowed on the current
                    // connection, taken from rqSizeLimit.
                    CollectionUtils.truncate(TilingManager.this.apTileQueue, tileLimit);
                    // The count is taken after truncation. apTilesDownloaded is computed as this
                    // count minus the remaining queue length.
                    TilingManager.this.apTileCount = TilingManager.this.apTileQueue.size();
                    TilingManager.this.apTilesPending = !TilingManager.this.apTileQueue.isEmpty();
                }

                if (requestedCell || TilingManager.this.cellTilesPending && !returnedCellTiles.isEmpty()) {
                    // Cell tiles are grouped by type, keeping the first N of each type. Each group
                    // is filtered for size, and the groups are transposed so that each download
                    // group holds one tile of each type.
                    TilingManager.this.cellTileQueue = TilingManager.this.transposeTiles(TilingManager.this.mergeTileGroups(TilingManager.this.limitTilesPerType(returnedCellTiles, WpsConfig.getMaxNumCellTilesPerTypePerSession())));
                    TilingManager.this.openIntersectingTiles(TilingManager.this.cellTileQueue, false, now);
                    CollectionUtils.truncate(TilingManager.this.cellTileQueue, tileLimit);
                    TilingManager.this.cellTileCount = TilingManager.this.cellTileQueue.size();
                    TilingManager.this.cellTilesPending = !TilingManager.this.cellTileQueue.isEmpty();
                }

                if (TilingManager.this.log.isDebugEnabled()) {
                    TilingManager.this.log.debug(TilingManager.this.apTileCount + " ap, " + TilingManager.this.cellTileCount + " cell tiles to download");
                }

                // If no downloads were running, the chain starts now. If there is nothing to
                // fetch, the listener is told (0, 0) and the session ends.
                if (!wasDownloading) {
                    if (TilingManager.this.hasPendingDownloads()) {
                        TilingManager.this.downloadNextTile();
                    } else {
                        TilingManager.this.log.debug("invoking tiling callback when no tiles received");
                        if (TilingManager.this.tilingListener != null) {
                            TilingManager.this.tilingListener.tilingCallback(0, 0);
                        }

                        TilingManager.this.networkSession.terminate();
                    }
                }

            }
        }

        @Override
        public void onFailure(int code, String message) {
            TilingManager.this.log.error("TilingClient fired tile download failure (" + code + ") " + message);
            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.responseEvent("TilingRS", null, code, message));
            }

            TilingManager.this.downloadNextTile();
        }
    };
    /**
     * These caches remember AP and cell sets for which the server returned no tiles. The AP cache
     * matches by MAC and the cell cache by CellProvider.COMPARATOR.
     */
    final ScanSetCache apNullCache;
    final ScanSetCache cellNullCache;
    /**
     * Counts consecutive cell-only requests that returned no cell tiles. It is reset by any cell
     * result, by a new main AP tile, or when the back-off expires.
     */
    int failedCellRqCount;
    /**
     * Holds the most recent scan given to addScan. It must be non-null before sendTilingRq or
     * onTilingResult runs, because both read it.
     */
    LocationSet lastScan;
    /**
     * first is the lower trigger used by addScan and sendTilingRq, and second is the size at which
     * addScan schedules a request even when the network isn't otherwise allowed.
     */
    private volatile Pair rqSizes;
    /**
     * Upper bound on the encoded request size. It decides whether SSIDs are included and which
     * history entries the snapshot filter marks as over the limit.
     */
    volatile long rqMaxSize;
    /**
     * Made to end with the file separator by loadExistingTiles, so tileFilePath can simply append
     * the tile name.
     */
    private String tileDirectory;
    /**
     * True from a successful sendTilingRq until the tile list arrives or the request fails. While
     * it is true, no new request can be scheduled or sent.
     */
    boolean tilingRunning;
    /**
     * These flags mean the matching queue still has tiles to fetch. They are cleared when the
     * queue runs dry, the listener stops it, or a download can't start.
     */
    boolean apTilesPending;
    boolean cellTilesPending;
    /**
     * Set by scheduleRq and consumed by sendTilingRq. The decide methods also clear it when they
     * re-evaluate a scan.
     */
    private boolean tilingRqPending;
    /**
     * These flags accumulate by OR across scheduleRq calls until the request is sent. After
     * sending, they hold what was actually requested, for onTilingResult to read.
     */
    boolean wantApTiles;
    boolean wantCellTiles;
    boolean forceFullRq;
    /**
     * Set by resumeDownloads and cleared at the end of every onNetworkStart.
     */
    private boolean resumePending;
    private String rqPurpose;
    /**
     * A list of download groups, each a list of tiles. nextTileToDownload nulls each tile out in
     * order and drops a group once its last tile is taken.
     */
    List apTileQueue;
    List cellTileQueue;
    /**
     * Number of groups when the queue was built. Subtracting the remaining queue length gives how
     * many groups have been fully taken.
     */
    int apTileCount;
    int cellTileCount;
    /**
     * False while deepSearch runs. It is volatile because addScan, postTilingRq and
     * resumeDownloads read it before taking the lock.
     */
    private volatile boolean tilingReady;
    /**
     * Set when the current scan's main tile could not be found or confirmed locally. onError uses
     * it to decide on a deep search.
     */
    boolean mainTileMissing;
    final RecentScanQueue mainTileSet;
    private boolean onExternalPower;
    private boolean onWifi;
    /**
     * Non-null while waiting for tuned user AP data. Lookups are skipped while it compares greater
     * than the current APs, and it is cleared once the user AP tile is stored or already cached.
     */
    LocationSet tuningScan;
    int tuningFailureCount;
    /**
     * These values are snapshots of rqSentCount and tileDownloadCount taken at the tuning point.
     * Requests and downloads after those counts count as post-tuning.
     */
    int rqCountAtTuning;
    int tileCountAtTuning;
    int rqSentCount;
    int tileDownloadCount;
    final Logger log;
    final SnapshotManager scanHistory;
    final NetworkSession networkSession;
    /**
     * Tiles are routed to one of these three collections by tileSetFor. Their size budgets are
     * linked by the listeners set up in the constructor.
     */
    final TileCollection userApTiles;
    final TileCollection apTiles;
    private final TileCollection cellTiles;
    final TilingListener tilingListener;
    /**
     * True when tiling of this kind is off, either because no tile directory could be used or
     * because the session budget came out as zero. sendTilingRq then drops that kind of tile from
     * every request.
     */
    private final boolean apTilesDisabled;
    private final boolean cellTilesDisabled;
    private final TilingClient tilingClient;
    /**
     * Time the last request was sent. decideWifiRq waits more than 40000 ms after it before acting
     * on a low ratio of known APs.
     */
    private Timestamp rqTimer;

    public TilingManager(ContextSource context, WPSAuthentication authentication, TilingOptions options, SnapshotManager scanHistory) {
        this.apNullCache = new ScanSetCache(604800000L, MacAddressed.BY_MAC);
        this.cellNullCache = new ScanSetCache(604800000L, CellProvider.COMPARATOR);
        this.failedCellRqCount = 0;
        this.lastScan = null;
        this.rqSizes = defaultRqSizes;
        this.rqMaxSize = (long)defaultRqMaxSize;
        this.tileDirectory = null;
        this.tilingRunning = false;
        this.apTilesPending = false;
        this.cellTilesPending = false;
        this.tilingRqPending = false;
        this.wantApTiles = false;
        this.wantCellTiles = false;
        this.forceFullRq = false;
        this.resumePending = false;
        this.rqPurpose = "";
        this.apTileQueue = Collections.emptyList();
        this.cellTileQueue = Collections.emptyList();
        this.apTileCount = 0;
        this.cellTileCount = 0;
        this.tilingReady = true;
        this.mainTileMissing = false;
        this.mainTileSet = new RecentScanQueue(WpsConfig.getMaxMainTileSetSize());
        this.onExternalPower = false;
        this.onWifi = false;
        this.tuningScan = null;
        this.tuningFailureCount = 0;
        this.rqCountAtTuning = 0;
        this.tileCountAtTuning = 0;
        this.rqSentCount = 0;
        this.tileDownloadCount = 0;
        this.log = Logger.forClass(TilingManager.class);
        // Both authentication and options are required. If either is null, an
        // IllegalArgumentException reports the two values.
        if (authentication != null && options != null) {
            this.scanHistory = scanHistory;
            this.networkSession = new NetworkSession(context, this, "wps.Tiling");
            final long maxTotalSize = options.getMaxDataSizeTotal();
            int maxOpenedFiles = WpsConfig.getMaxOpenedFiles();
            this.userApTiles = new TileCollection(authentication, false, maxTotalSize, 1, 1);
            this.apTiles = new TileCollection(authentication, maxTotalSize, maxOpenedFiles - 1);
            // The cell budget is the total scaled by the configured ratio. For example, a total of
            // 10000000 with a ratio of 0.25 gives 2500000.
            long maxCellTotalSize = Math.round((double)maxTotalSize * WpsConfig.getCellTileSizeRatio());
            this.cellTiles = new TileCollection(authentication, true, maxCellTotalSize, maxOpenedFiles);
            // the AP and user AP tile collections share the total size budget
            this.userApTiles.setSizeListener(new TileCollection.SizeListener() {
                @Override
                public void onSizeChanged(long size) {
                    TilingManager.this.apTiles.setMaxDataSize(Math.max(maxTotalSize - size, 1L));
                }
            });
            // Growth in the cell tiles lowers the user AP ceiling, which in turn lowers the AP
            // ceiling. For example, with a total of 1000 and user AP data of 300, AP tiles may
            // hold 700. The floor of 1 keeps every ceiling positive even when a collection exceeds
            // the total.
            this.cellTiles.setSizeListener(new TileCollection.SizeListener() {
                @Override
                public void onSizeChanged(long size) {
                    TilingManager.this.userApTiles.setMaxDataSize(Math.max(maxTotalSize - size, 1L));
                }
            });
            this.tilingListener = options.getTilingListener();
            this.tileDirectory = options.getTileDirectory();
            // This must run after tileDirectory is set. Its pair decides whether AP and cell
            // tiling are enabled at all.
            Pair tilingEnabled = this.loadExistingTiles();
            long maxSessionSize = options.getMaxDataSizePerSession();
            if (maxSessionSize > maxTotalSize) {
                this.log.warn("maxDataSizePerSession " + maxSessionSize + " is greater than maxDataSizeTotal " + maxTotalSize + ", will be reduced to match");
                maxSessionSize = maxTotalSize;
            }

            // For example, a session size of 4000 and a ratio of 0.5 give a cell session budget of
            // 2000. A kind that isn't enabled gets 0, which marks it disabled below.
            long maxApSessionSize = (Boolean)tilingEnabled.first ? maxSessionSize : 0L;
            long maxCellSessionSize = (Boolean)tilingEnabled.second ? Math.round(WpsConfig.getCellTileSizePerSessionRatio() * (double)maxSessionSize) : 0L;
            this.apTilesDisabled = maxApSessionSize == 0L;
            this.cellTilesDisabled = maxCellSessionSize == 0L;
            if (Diagnostics.isEnabled()) {
                Diagnostics.record(EventBuilder.group("tilingConfig", EventBuilder.fields(EventBuilder.field("maxOpenedFiles", maxOpenedFiles), EventBuilder.field("maxApSessionSize", maxApSessionSize), EventBuilder.field("maxCellSessionSize", maxCellSessionSize), EventBuilder.field("maxApTotalSize", maxTotalSize), EventBuilder.field("maxCellTotalSize", maxCellTotalSize))));
            }

            if (this.log.isDebugEnabled()) {
                this.log.debug("tiling is " + (this.apTilesDisabled ? "disabled" : "enabled") + " for ap, " + (!this.cellTilesDisabled ? "enabled" : "disabled") + " for cell");
            }

            this.tilingClient = new TilingClient(authentication, maxApSessionSize, maxCellSessionSize, null, null, this.clientListener);
            // Starting the timer here makes the 40000 ms low-ratio wait in decideWifiRq count from
            // construction.
            this.rqTimer = Timestamp.obtain();
        } else {
            throw new IllegalArgumentException("(authentication, params) = (" + authentication + "," + options + ")");
        }
    }

    /**
     * This only acts when a limit is in force. It resets both thresholds, the maximum size and the
     * accumulated total to their defaults.
     */
    final void unclampRqSizes() {
        if (this.rqSizesClamped) {
            this.rqSizesClamped = false;
            this.accumulatedRqSize = 0L;
            this.rqSizes = defaultRqSizes;
            this.rqMaxSize = (long)defaultRqMaxSize;
            this.log.debug("unclamping RQ sizes back to (" + this.rqSizes + ")");
            this.applyRqSizes();
        }

    }

    /**
     * This only records the current thresholds to diagnostics, and only when diagnostics are
     * enabled.
     */
    private void applyRqSizes() {
        if (Diagnostics.isEnabled()) {
            Diagnostics.record(EventBuilder.group("tilingRqSizes", EventBuilder.fields(EventBuilder.field("full", this.rqSizes.first), EventBuilder.field("almost", this.rqSizes.second))));
        }

    }

    /**
     * Both collections are looked up, which fills hits. With no keyed or extra hits, the AP lookup
     * result is returned as is. Otherwise every hit votes for the tile its location falls in, and
     * the winning tile is returned unless it is a user tile, in which case the result is null.
     */
    private Tile findMainApTile(List wifi, HitCollection hits, boolean strict) {
        boolean debug = this.log.isDebugEnabled();
        Tile userApTile = this.userApTiles.lookupAndSelect(wifi, hits, strict, EnumSet.of(ApType.USER_AP), false);
        Tile apTile = this.apTiles.lookupAndSelect(wifi, hits, strict, EnumSet.of(ApType.AP, ApType.VENUE_AP), this.onWifi);
        if (debug) {
            this.log.debug("most points were found in AP tile " + (apTile == null ? "unknown" : apTile.getName()) + " and user AP tile " + (userApTile != null ? userApTile.getName() : "unknown"));
        }

        if (hits.getHitsByKey().isEmpty() && hits.getExtraHits().isEmpty()) {
            if (apTile != null) {
                if (debug) {
                    this.log.debug("main AP tile found: " + apTile + ", without using venue or user APs");
                }

                return apTile;
            } else {
                this.log.debug("main AP tile not found, and no venue or user APs to use");
                return null;
            }
        } else {
            int hitCount = hits.getHitsByKey().size() + hits.getExtraHits().size() + hits.getHits().size();
            ArrayList allHits = new ArrayList(hitCount);
            Iterator entries = hits.getHitsByKey().entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                allHits.addAll((Collection)entry.getValue());
            }

            allHits.addAll(hits.getExtraHits());
            allHits.addAll(hits.getHits());
            Comparator byMac = MacAddressed.BY_MAC;
            // Sorting by MAC before removing adjacent duplicates makes an AP that appears in
            // several hit lists vote only once.
            Collections.sort(allHits, byMac);
            CollectionUtils.removeAdjacentDuplicates(allHits, byMac);
            LinkedHashMap tileCounts = new LinkedHashMap();
            Iterator iterator = allHits.iterator();

            while(iterator.hasNext()) {
                Location location = (Hit)iterator.next();
                // The tile for each hit is built from its coordinates and then swapped for a known
                // AP tile or main-set tile, so that votes add up on real tiles.
                Tile tile = Tile.ofFile(tileKeyFor(location.getLatitude(), location.getLongitude()), 0, 0L, TileType.AP, true, "");
                Tile known = this.apTiles.getBestTile(tile);
                if (known == null) {
                    known = this.mainTileSet.findMatch(tile);
                }

                if (known != null) {
                    tile = known;
                }

                Integer count = (Integer)tileCounts.get(tile);
                if (count != null) {
                    count = count + 1;
                } else {
                    count = 1;
                }

                tileCounts.put(tile, count);
            }

            if (!ASSERTIONS_OFF && tileCounts.size() <= 0) {
                throw new AssertionError();
            } else {
                // The most votes win. Collections.max keeps the first of equal maxima, so a tie
                // goes to the tile inserted first. For example, votes A, B, A, B pick A.
                Tile mainTile = (Tile)((Map.Entry)Collections.max(tileCounts.entrySet(), new Comparator() {
                    @Override
                    public int compare(Object first, Object second) {
                        return this.compareByValue((Map.Entry)first, (Map.Entry)second);
                    }

                    private int compareByValue(Map.Entry first, Map.Entry second) {
                        return ((Integer)first.getValue()).compareTo((Integer)second.getValue());
                    }
                })).getKey();
                if (mainTile.isUserTile()) {
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("main AP tile not found, even though user tile " + mainTile + " was found");
                    }

                    return null;
                } else {
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("main AP tile found: " + mainTile + ", when venue or user APs were also used");
                    }

                    return mainTile;
                }
            }
        }
    }

    /**
     * Builds the name of the tile containing a point, using the same key parameter 4 both to
     * compute the key and to format it.
     */
    private static String tileKeyFor(double latitude, double longitude) {
        return TileUtils.formatTileKey(TileUtils.tileKey(latitude, longitude, 4), 4);
    }

    /**
     * Keeps the type groups in their order of first appearance and drops oversized tiles from each
     * one.
     */
    private List mergeTileGroups(Map groups) {
        ArrayList merged = new ArrayList(groups.keySet().size());
        Iterator iterator = groups.values().iterator();

        while(iterator.hasNext()) {
            List group = (List)iterator.next();
            merged.add(this.filterOversizedTiles(group));
        }

        return merged;
    }

    /**
     * Keeps at most maxPerType tiles of each type, in input order, and silently drops the rest.
     * For example, with a maximum of 2, [G1,L1,G2,G3] gives {G:[G1,G2], L:[L1]}.
     */
    private Map limitTilesPerType(List tiles, int maxPerType) {
        LinkedHashMap byType = new LinkedHashMap();
        Iterator iterator = tiles.iterator();

        while(iterator.hasNext()) {
            Tile tile = (Tile)iterator.next();
            TileType type = tile.getType();
            if (!byType.containsKey(type)) {
                byType.put(type, new LinkedList());
            }

            List group = (List)byType.get(type);
            if (group.size() < maxPerType) {
                group.add(tile);
            }
        }

        return byType;
    }

    /**
     * For each tile in the groups, opens the cached tiles that intersect it, in group order. Each
     * cached tile is opened at most once. Returns the set of tiles opened, which openNeighborTiles
     * uses to count neighbours.
     */
    private Set openIntersectingTiles(List tileGroups, boolean updateTimestamps, Timestamp timestamp) {
        HashSet opened = new HashSet();
        HashMap nextIndexByType = new HashMap();
        TileType[] types = TileType.values();
        int typeCount = types.length;

        // Each type gets its own index counter, starting at 0 for every type.
        for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
            TileType type = types[typeIndex];
            nextIndexByType.put(type, 0);
        }

        Iterator groups = tileGroups.iterator();

        while(groups.hasNext()) {
            List group = (List)groups.next();
            Iterator tiles = group.iterator();

            while(tiles.hasNext()) {
                Tile tile = (Tile)tiles.next();
                TileCollection collection = this.tileSetFor(tile);
                Iterator cached = collection.getTiles(tile).iterator();
                int index = (Integer)nextIndexByType.get(tile.getType());

                while(cached.hasNext()) {
                    Tile cachedTile = (Tile)cached.next();
                    // A cached tile whose version matches the tile just returned is marked as
                    // refreshed now, so tileNeedsUpdate won't ask for it again soon.
                    if (updateTimestamps && cachedTile.getVersion() == tile.getVersion()) {
                        cachedTile.setCallback(timestamp);
                    }

                    if (!opened.contains(cachedTile)) {
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("opening tile " + index + " already in cache (" + cachedTile + ") intersecting (" + tile + ")");
                        }

                        collection.addTile(index++, cachedTile, timestamp);
                        opened.add(cachedTile);
                    }
                }

                // The counter carries over to later groups, so cached tiles are indexed in the
                // same priority order as the download queue.
                nextIndexByType.put(tile.getType(), index);
            }
        }

        return opened;
    }

    private void clampRqSizes(int maxSize) {
        // The limit is clamped into the range from 0 to the configured maximum, so a negative
        // value becomes 0. Repeating the same limit changes nothing and records no new diagnostics
        // event.
        maxSize = MathUtil.clamp(maxSize, 0, WpsConfig.getMaxTilingRqSize());
        Pair clamped = Pair.of(maxSize, maxSize);
        if (!this.rqSizesClamped || !this.rqSizes.equals(clamped)) {
            this.rqSizesClamped = true;
            this.rqSizes = clamped;
            this.rqMaxSize = (long)maxSize;
            this.log.debug("clamping RQ sizes to (" + this.rqSizes + ")");
            this.applyRqSizes();
        }

    }

    private void openTile(int index, Tile tile, Timestamp timestamp) {
        this.tileSetFor(tile).addTile(index, tile, timestamp);
    }

    /**
     * Records the scan, then asks the Wi-Fi or cell decision whether a tile request is needed. If
     * that decision didn't schedule or wait on a request, a request is scheduled once the history
     * is large enough.
     */
    private void addScan(final LocationSet scan, HitCollection hits, List observations, boolean useCells, boolean networkAllowed, boolean includeCellTiles, boolean forceFull, boolean skipTileLookup) {
        if (!scan.hasAny()) {
            this.log.debug("no APs or cells scanned");
        } else if (!this.tilingReady) {
            this.log.debug("tiling is not ready (deep search is in progress)");
        } else {
            synchronized(this) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("adding scan to history (%d APs, %d Cells, %d GPS)", scan.getWifi().size(), scan.getCell().size(), scan.getGps().size());
                }

                this.scanHistory.addScan(scan);
                this.lastScan = scan;
                // addCellScan passes null hits and sets skipTileLookup, so decideWifiRq, which
                // needs hits, is never reached on that path.
                if (!skipTileLookup) {
                    boolean scheduled = useCells ? this.decideCellRq(scan, observations, networkAllowed, forceFull) : this.decideWifiRq(scan, hits, networkAllowed, includeCellTiles);
                    if (scheduled) {
                        return;
                    }
                }

                // The size estimate is computed without SSIDs and compared with the thresholds in
                // rqSizes.
                int historySize = WpsXmlBuilder.scanListSizeHint(this.scanHistory.getCurrent(), false);
                if (this.log.isDebugEnabled()) {
                    this.log.debug("scan history size: " + historySize / 1024 + " KB");
                }

                // Reaching the second threshold always schedules a request for the history alone.
                // Reaching the first does so only when the network is allowed, or when the large
                // sizes are in use while connected.
                if (historySize >= this.almostFullRqThreshold()) {
                    this.scheduleRq("full", false, false);
                } else if (historySize >= this.fullRqThreshold() && (networkAllowed || this.rqSizes.equals(maxRqSizes) && this.onWifi)) {
                    this.scheduleRq("almost_full", false, false);
                }

            }
        }
    }

    /**
     * Puts back a tile the listener declined. If taking it removed its group, the tile returns as
     * a new single-tile group at the front. Otherwise its null slot in the front group is
     * refilled.
     */
    private void addTileToQueue(Tile tile, int index) {
        List queue;
        int downloaded;
        if (tile.isCellular()) {
            queue = this.cellTileQueue;
            downloaded = this.cellTilesDownloaded();
        } else {
            queue = this.apTileQueue;
            downloaded = this.apTilesDownloaded();
        }

        // index equals the number of groups taken before this tile. If the group was dropped when
        // the tile was taken, the downloaded count is now index + 1, so the group is gone.
        if (index < downloaded) {
            queue.add(0, Arrays.asList(tile));
        } else {
            List group = (List)queue.get(0);
            int slot = group.lastIndexOf((Object)null);
            if (!ASSERTIONS_OFF && slot < 0) {
                throw new AssertionError();
            }

            group.set(slot, tile);
        }

    }

    /**
     * Opens the accepted tiles with indexes 0, 1, 2 and so on, in the order of the iterable, so
     * each call numbers its tiles from 0.
     */
    private void openTiles(Iterable tiles, Filter filter, Timestamp timestamp) {
        int index = 0;
        Iterator iterator = CollectionUtils.filtered(tiles, filter).iterator();

        while(iterator.hasNext()) {
            Tile tile = (Tile)iterator.next();
            this.openTile(index++, tile, timestamp);
        }

    }

    private void scheduleRq(String purpose, boolean apTiles, boolean cellTiles) {
        this.scheduleRq(purpose, apTiles, cellTiles, false);
    }

    /**
     * A request already in flight makes this call a no-op. Otherwise the flags are OR-ed into any
     * pending request and the purpose is overwritten, so several calls before sending merge into a
     * single request.
     */
    private void scheduleRq(String purpose, boolean apTiles, boolean cellTiles, boolean forceFull) {
        if (this.tilingRunning) {
            this.log.warn("trying to schedule a TilingRQ when another one is already running");
        } else {
            this.tilingRqPending = true;
            this.rqPurpose = purpose;
            if (this.log.isDebugEnabled()) {
                this.log.debug("scheduling TilingRQ (ap tiles " + (apTiles ? "on" : "off") + ", cell tiles " + (!cellTiles ? "off" : "on") + ")");
            }

            this.wantApTiles |= apTiles;
            this.wantCellTiles |= cellTiles;
            this.forceFullRq |= forceFull;
        }
    }

    /**
     * Returns true when a request was scheduled or should be waited on. False means addScan may
     * fall back to its history-size check.
     */
    private synchronized boolean decideWifiRq(final LocationSet scan, HitCollection hits, boolean networkAllowed, boolean includeCellTiles) {
        if (scan.getWifi().isEmpty()) {
            this.log.debug("no APs scanned");
            return this.isRqRunning();
        } else {
            // An unsent AP request is dropped and re-decided from this scan, unless cell tiles are
            // also wanted.
            if (!this.wantCellTiles) {
                this.tilingRqPending = false;
                this.rqPurpose = "";
            }

            Tile mainTile = null;
            LocationSet tuning = this.tuningScan;
            // While tuned data is awaited, the lookup is skipped for scans that the tuning scan's
            // APs compare greater than.
            boolean lookUp = tuning == null || CollectionUtils.compareElements(tuning.getWifi(), scan.getWifi(), MacAddressed.BY_MAC) <= 0;
            if (lookUp) {
                mainTile = this.findMainApTile(scan.getWifi(), hits, true);
            } else {
                this.log.debug("skipping tile lookup because haven't received tuned data yet");
            }

            // This check comes after the lookup, so hits are still filled and the expected main
            // tile is not overwritten while a request runs.
            if (this.isRqRunning()) {
                return true;
            } else {
                this.expectedMainTile = mainTile;
                // When the queue was built, openIntersectingTiles opened any cached tiles first.
                // Until two AP groups have been taken, the main tile may still be missing, so no
                // new request is made.
                if (this.apTilesPending && this.apTilesDownloaded() < 2) {
                    this.log.debug("the main tile hasn't been downloaded yet");
                    return true;
                } else {
                    this.mainTileMissing = false;
                    if (mainTile == null) {
                        this.mainTileMissing = true;
                        if (networkAllowed) {
                            this.log.debug("scheduling request to get the main tile");
                            this.scheduleRq("main", true, includeCellTiles);
                            return true;
                        }

                        this.log.debug("network request is not allowed at this point");
                    } else if (!this.mainTileSet.contains(mainTile)) {
                        this.log.debug("tile not found in main tile set: " + this.mainTileSet);
                        // A missing tile is only flagged when the set already holds other main
                        // tiles, which means the device has moved away from them.
                        this.mainTileMissing = !this.mainTileSet.isEmpty();
                        Set neighbors = this.openNeighborTiles(mainTile);
                        if (!networkAllowed) {
                            this.log.debug("network request is not allowed at this point");
                        } else if (!this.onWifi) {
                            this.log.debug("not scheduling request for neighbor tiles on cell connection");
                        } else {
                            // For example, with a configured count of 8 and 5 cached neighbours
                            // opened, this schedules "neighbors_wifi(5<8)". On a cell connection
                            // the neighbours are only opened from the cache.
                            int wanted = Math.min(WpsConfig.getMaxMainTileNeighborsToOpen(), 8);
                            int opened = neighbors.size();
                            if (opened < wanted) {
                                if (this.log.isDebugEnabled()) {
                                    this.log.debug("scheduling request for neighbor tiles on wifi (only opened " + opened + " neighbors out of " + wanted + ")");
                                }

                                this.scheduleRq(String.format(Locale.US, "neighbors_wifi(%d<%d)", opened, wanted), true, includeCellTiles);
                                return true;
                            }

                            // The main tile is added to the neighbours so a stale main tile also
                            // triggers an update request.
                            neighbors.add(mainTile);
                            if (this.anyTileNeedsUpdate(neighbors)) {
                                this.log.debug("scheduling request to update tiles on wifi");
                                this.scheduleRq("update_wifi", true, includeCellTiles);
                                return true;
                            }

                            this.log.debug("not scheduling request because we have neighbors and no need to update");
                        }
                    } else {
                        this.mainTileSet.addScan(mainTile);
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("tile found in main tile set: " + this.mainTileSet);
                        }

                        // The ratio check runs only when some APs are known and more than 40000 ms
                        // have passed since the last request. For example, 3 known out of 20
                        // scanned gives 0.15, which is below 0.2 and triggers a request.
                        int knownCount = hits.size();
                        if (knownCount != 0 && this.rqTimer.elapsed() > 40000L) {
                            int scannedCount = scan.getWifi().size();
                            double knownRatio = (double)knownCount / (double)scannedCount;
                            if (knownRatio < 0.2D) {
                                this.log.debug("known APs ratio is less than threshold: " + knownRatio + " (" + knownCount + "/" + scannedCount + ") < " + 0.2D);
                                this.mainTileMissing = true;
                                if (networkAllowed) {
                                    this.log.debug("scheduling request because of low known APs ratio");
                                    this.scheduleRq(String.format(Locale.US, "low_known_ratio([%d:%d=%.02f]<%.02f)", knownCount, scannedCount, knownRatio, 0.2D), true, includeCellTiles);
                                    return true;
                                }

                                this.log.debug("network request is not allowed at this point");
                            }
                        }
                    }

                    // On external power and a network connection, a periodic AP request is made
                    // even when the tiles look current.
                    if (this.shouldPowerWifi()) {
                        this.log.debug("scheduling request because on Wi-Fi and external power");
                        this.scheduleRq("external_power_wifi", true, includeCellTiles);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Returns true when a cell request was scheduled or must be waited on. A cell tile is good
     * enough only when one was found and the first observation has index 0.
     */
    private synchronized boolean decideCellRq(LocationSet scan, List observations, boolean networkAllowed, boolean forceFull) {
        if (scan.getCell().isEmpty()) {
            this.log.debug("no cells scanned");
            return this.isRqRunning();
        } else {
            if (!this.wantApTiles) {
                this.rqPurpose = "";
                this.tilingRqPending = false;
            }

            Tile cellTile = this.cellTiles.lookupTiles(scan.getCell(), observations);
            if (this.log.isDebugEnabled()) {
                this.log.debug("most points were found in cell tile " + (cellTile == null ? "unknown" : cellTile.getName()));
            }

            if (this.isRqRunning()) {
                return true;
            } else if (this.cellTilesPending && this.cellTilesDownloaded() < 2) {
                this.log.debug("the main cell tile hasn't been downloaded yet");
                return true;
            } else if (cellTile != null && ((Observation)observations.get(0)).getIndex() == 0) {
                return false;
            } else {
                this.log.debug("can't determine good location from the current cell tiles");
                if (networkAllowed) {
                    // This is the only path that passes forceFull. It later exempts the request
                    // from the cell-only back-off.
                    this.scheduleRq("main_cell", false, true, forceFull);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Versions are compared in seconds. A tile younger than the threshold never needs an update.
     * An older tile needs one if it was never refreshed, or if its last refresh is more than the
     * configured interval old.
     */
    private boolean tileNeedsUpdate(Tile tile, long nowSeconds) {
        long age = nowSeconds - tile.getVersion();
        // 1166400 s = 13.5 days
        if (age < 1166400L) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("tile " + tile + " (" + age + "s old) doesn't need update yet");
            }

            return false;
        } else if (tile.getCallback() == null) {
            this.log.debug("tile " + tile + " (" + age + "s old) hasn't been updated yet");
            return true;
        } else {
            long sinceUpdate = tile.getCallback().elapsed();
            if (sinceUpdate > WpsConfig.getTileUpdateMinInterval()) {
                this.log.debug("tile " + tile + " (" + age + "s old) has been updated too long ago (" + sinceUpdate + "ms)");
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean anyTileNeedsUpdate(Set tiles) {
        // Every tile is checked against the same "now", and the method returns true on the first
        // tile that needs an update.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        Iterator iterator = tiles.iterator();

        Tile tile;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            tile = (Tile)iterator.next();
        } while(!this.tileNeedsUpdate(tile, nowSeconds));

        return true;
    }

    /**
     * Copies the stream in 1024-byte chunks. Read errors propagate as plain IOExceptions and write
     * errors as SaveException. The file length reported by the channel must equal the bytes
     * written, and that length is returned.
     */
    static long copyTileData(FileOutputStream output, InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        long written = 0L;

        while(true) {
            int read = input.read(buffer);
            if (read == -1) {
                long fileSize = output.getChannel().size();
                if (fileSize != written) {
                    throw new IOException("error saving tile: " + fileSize + " != " + written);
                }

                return fileSize;
            }

            try {
                output.write(buffer, 0, read);
            } catch (IOException writeError) {
                throw new SaveException(writeError);
            }

            written += (long)read;
        }
    }

    // keeps the first tile even if it is oversized, skips later oversized ones
    private List filterOversizedTiles(List tiles) {
        // The limit comes from each tile's own collection. For example, with a maximum of 500,
        // sizes [800, 300, 600] give [800, 300].
        LinkedList filtered = new LinkedList();
        Iterator iterator = tiles.iterator();

        while(iterator.hasNext()) {
            Tile tile = (Tile)iterator.next();
            long maxSize = this.tileSetFor(tile).getMaxDataSize();
            if (tile.getSize() > maxSize) {
                if (!filtered.isEmpty()) {
                    if (this.log.isWarnEnabled()) {
                        this.log.warn("skipping download of tile " + tile + " (" + tile.getSize() + "B) since it is too big " + "(" + maxSize + "B max)");
                    }
                    continue;
                }

                if (this.log.isWarnEnabled()) {
                    this.log.warn("main tile " + tile + " (" + tile.getSize() + "B) is bigger than max size (" + maxSize + "B)");
                }
            }

            filtered.add(tile);
        }

        return filtered;
    }

    /**
     * Creates placeholder tiles, size 0 and of the main tile's type and user flag, for the keys
     * around the main tile. Any cached tiles intersecting them are opened. Timestamps are not
     * refreshed, and the cached tiles opened are returned.
     */
    private Set openNeighborTiles(Tile mainTile) {
        if (this.log.isDebugEnabled()) {
            this.log.debug("opening neighbors for main tile " + mainTile);
        }

        Pair parsedKey = TileUtils.parseTileKey(mainTile.getName());
        if (!ASSERTIONS_OFF && parsedKey == null) {
            throw new AssertionError();
        } else {
            List neighborKeys = TileUtils.neighborKeys((Long)parsedKey.first, (Integer)parsedKey.second, WpsConfig.getMaxMainTileNeighborsToOpen());
            ArrayList groups = new ArrayList(neighborKeys.size() + 1);
            groups.add(new ArrayList());
            Iterator iterator = neighborKeys.iterator();

            while(iterator.hasNext()) {
                Long neighborKey = (Long)iterator.next();
                String name = TileUtils.formatTileKey(neighborKey, (Integer)parsedKey.second);
                ArrayList group = new ArrayList(1);
                group.add(Tile.ofFile(name, 0, 0L, mainTile.getType(), mainTile.isUserTile(), ""));
                groups.add(group);
            }

            return this.openIntersectingTiles(groups, false, Timestamp.obtain());
        }
    }

    /**
     * True if any connection is CONNECTED and either WIRELESS or WIRED, so a wired link also
     * counts as being on Wi-Fi.
     */
    private static boolean hasConnectedWifi(Collection connections) {
        Iterator iterator = connections.iterator();

        ConnectionInfo connection;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            connection = (ConnectionInfo)iterator.next();
        } while(connection.getState() != ConnectionState.CONNECTED || connection.getType() != ConnectionType.WIRELESS && connection.getType() != ConnectionType.WIRED);

        return true;
    }

    private TileCollection tileSetFor(Tile tile) {
        // Cellular is checked first, so a cellular tile goes to cellTiles even if it is also a
        // user tile.
        return tile.isCellular() ? this.cellTiles : (tile.isUserTile() ? this.userApTiles : this.apTiles);
    }

    /**
     * Row i collects the i-th tile of every list that has one. The loop stops at the first index
     * no list reaches, so an input of only empty lists returns no rows.
     */
    private List transposeTiles(List tileLists) {
        LinkedList rows = new LinkedList();

        for(int index = 0; true; ++index) {
            ArrayList row = new ArrayList(1);
            Iterator iterator = tileLists.iterator();

            while(iterator.hasNext()) {
                List tiles = (List)iterator.next();
                if (index < tiles.size()) {
                    row.add(tiles.get(index));
                }
            }

            if (row.isEmpty()) {
                return rows;
            }

            rows.add(row);
        }
    }

    private String tileFilePath(Tile tile) {
        // The tile's string form is used as the file name. This relies on tileDirectory already
        // ending with a separator.
        return this.tileDirectory + tile + ".dat";
    }

    /**
     * Runs a non-strict lookup over all cached AP tiles with fresh hits. It opens the neighbours
     * only when the main tile set's addScan reports a positive count. tilingReady is false for the
     * whole search, so public entry points skip their work.
     */
    private void deepSearch(List wifi) {
        this.tilingReady = false;
        Timestamp started = Timestamp.obtain();
        Tile mainTile = this.findMainApTile(wifi, new HitCollection(), false);
        if (mainTile != null) {
            if (this.mainTileSet.addScan(mainTile) > 0) {
                this.resetCellFailures();
                this.openNeighborTiles(mainTile);
            }

            if (this.log.isDebugEnabled()) {
                this.log.debug("added " + mainTile.getName() + " to main tile set: " + this.mainTileSet);
            }

            this.mainTileMissing = false;
        } else {
            this.log.debug("no aps found");
        }

        if (this.log.isDebugEnabled()) {
            this.log.debug("deep search took " + started.elapsed() + "ms");
        }

        this.tilingReady = true;
    }

    private boolean isRqRunning() {
        if (this.tilingRunning) {
            this.log.debug("another tiling session is already in progress");
            return true;
        } else {
            return false;
        }
    }

    private int tileCountFor(Tile tile) {
        if (tile.isCellular()) {
            return this.cellTileCount;
        } else {
            return this.apTileCount;
        }
    }

    /**
     * For example, [] and [tile of size 0, ...] both count as empty, while [tile of size 10] does
     * not.
     */
    private static boolean isEmptyTileList(List tiles) {
        if (!tiles.isEmpty()) {
            Tile first = (Tile)tiles.get(0);
            if (first.getSize() > 0L) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops the whole queue for this tile's kind but leaves its contents in place.
     * resumeTileDownloads re-derives the pending flags from the remaining queues.
     */
    private void clearTileRequest(Tile tile) {
        if (tile.isCellular()) {
            this.cellTilesPending = false;
        } else {
            this.apTilesPending = false;
        }

    }

    /**
     * Looks up the main tile again, strictly, for the scan that was sent. If it still differs from
     * the returned tile but the cached copy of the returned tile is at least as new and a prefix
     * of it, the local main tile is also added to the set.
     */
    final void handleUnexpectedMainTile(Tile returnedTile) {
        LocationSet scan = this.rqScan;
        if (scan == null) {
            this.log.error("the scan that was sent for this TilingRQ is null");
        } else {
            Tile expected = this.findMainApTile(scan.getWifi(), new HitCollection(), true);
            if (expected != null && !expected.overlaps(returnedTile)) {
                if (this.log.isDebugEnabled()) {
                    this.log.debug("we expected the main tile to be: " + expected);
                }

                Tile cached = this.apTiles.getBestTile(returnedTile);
                if (cached != null && cached.getVersion() >= returnedTile.getVersion() && cached.isPrefixOf(returnedTile)) {
                    this.mainTileSet.addScan(expected);
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("we already have the main tile, also add expected main tile " + expected + " to main tile set");
                    }
                } else if (this.log.isDebugEnabled()) {
                    this.log.debug("we do not have the latest main tile, not adding " + expected);
                }

            }
        }
    }

    private static String tileLabel(Tile tile) {
        return (tile.isUserTile() ? "user " : "") + tile.getType();
    }

    /**
     * True on external power and a network connection with AP tiling enabled, either immediately
     * when no timer is set or once the configured period has passed since the timer.
     */
    private boolean shouldPowerWifi() {
        if (this.onExternalPower && this.onWifi && !this.apTilesDisabled) {
            Timestamp timer = this.powerWifiTimer;
            if (timer == null || timer.elapsed() >= WpsConfig.getExtPowerWifiTilingRqPeriod()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A session is requested only if none is already scheduled and a request is pending or a
     * resume is possible.
     */
    private boolean shouldRequestNetwork() {
        boolean scheduled = this.networkSession.hasSession();
        if (scheduled) {
            this.log.debug("network session is already scheduled");
            return false;
        } else {
            return this.isTilingRqNeeded() || this.canResumeDownloads();
        }
    }

    static boolean isUserApTile(Tile tile) {
        return !tile.isCellular() && tile.isUserTile();
    }

    private boolean isTilingRqNeeded() {
        if (!this.tilingRqPending) {
            this.log.debug("network is not needed for TilingRQ");
            return false;
        } else {
            this.log.debug("network is needed for TilingRQ");
            return true;
        }
    }

    /**
     * A resume is refused while downloads are running or a new request is in flight. It is also
     * refused when a wanted queue still holds tiles but none of its groups has been taken yet.
     */
    private boolean canResumeDownloads() {
        if (!this.resumePending) {
            this.log.debug("network is not needed for resuming downloads");
            return false;
        } else if (this.hasPendingDownloads()) {
            this.log.debug("not resuming since tile download already in progress");
            return false;
        } else if (this.tilingRunning && (this.wantApTiles || this.wantCellTiles)) {
            this.log.debug("not resuming since tiling request for new tiles is in progress");
            return false;
        } else if ((!this.wantApTiles || this.apTileQueue.isEmpty() || this.apTilesDownloaded() != 0) && (!this.wantCellTiles || this.cellTileQueue.isEmpty() || this.cellTilesDownloaded() != 0)) {
            this.log.debug("network is needed for resuming downloads");
            return true;
        } else {
            this.log.debug("not resuming since main tile hasn't been downloaded");
            return false;
        }
    }

    /**
     * Consumes the pending flags and purpose before any check, so a request that is skipped is not
     * retried until it is scheduled again. Returns true only if TilingClient accepted the request.
     */
    private boolean sendTilingRq() {
        if (!this.tilingRqPending) {
            this.log.warn("trying to send a TilingRQ but there is no pending one");
            return false;
        } else if (this.tilingRunning) {
            this.log.warn("trying to send a TilingRQ but another one is already running");
            return false;
        } else {
            boolean wantAp = this.wantApTiles;
            boolean wantCell = this.wantCellTiles;
            boolean forceFull = this.forceFullRq;
            this.forceFullRq = false;
            this.wantCellTiles = false;
            this.wantApTiles = false;
            this.tilingRqPending = false;
            String purpose = this.rqPurpose;
            this.rqPurpose = "";
            if (this.log.isDebugEnabled()) {
                this.log.debug("about to post TilingRQ (ap tiles " + (wantAp ? "on" : "off") + ", cell tiles " + (!wantCell ? "off" : "on") + ")");
            }

            // A disabled kind is removed here. For cells this also clears forceFull, so the flag
            // can't affect the back-off.
            if (wantAp && this.apTilesDisabled) {
                this.log.debug("download of ap tiles is disabled");
                wantAp = false;
            }

            if (wantCell && this.cellTilesDisabled) {
                this.log.debug("download of cell tiles is disabled");
                forceFull = false;
                wantCell = false;
            }

            int sizeNoSsid = WpsXmlBuilder.scanListSizeHint(this.scanHistory.getCurrent(), false);
            // Below the first threshold, a request is only worth sending to get tiles, so it
            // passes through the beacon, null-cache and back-off checks. At or above the threshold
            // those checks are skipped and the history is sent even with no tiles wanted.
            if (sizeNoSsid < this.fullRqThreshold()) {
                if (!wantAp && !wantCell) {
                    this.log.debug("not posting TilingRQ because history is not full and download is disabled");
                    return false;
                }

                if (!ASSERTIONS_OFF && !CollectionUtils.isSortedBy((Iterable)this.lastScan.getWifi(), MacAddressed.BY_MAC)) {
                    throw new AssertionError();
                }

                if (!ASSERTIONS_OFF && !CollectionUtils.isUnique(this.lastScan.getWifi(), MacAddressed.BY_MAC)) {
                    throw new AssertionError();
                }

                boolean sendAp = wantAp;
                // Each kind needs at least one beacon in the history or the last scan. For
                // example, 0 history APs and 0 scanned APs turn AP tiles off.
                if (sendAp && this.scanHistory.getCurrent().getApCount() + this.lastScan.getWifi().size() <= 0) {
                    this.log.debug("no APs for TilingRQ");
                    sendAp = false;
                }

                boolean sendCell = wantCell;
                if (sendCell && this.scanHistory.getCurrent().getTowerCount() + this.lastScan.getCell().size() <= 0) {
                    this.log.debug("no cells for TilingRQ");
                    sendCell = false;
                }

                if (!sendAp && !sendCell) {
                    this.log.debug("no beacons for TilingRQ");
                    return false;
                }

                // A set of APs the server already answered with nothing is skipped. It is still
                // sent when the periodic power-wifi request is due, or when tuned data is awaited
                // for these APs.
                if (sendAp && !this.lastScan.getWifi().isEmpty() && this.apNullCache.tryRemove(this.lastScan.getWifi()) && !this.shouldPowerWifi() && (this.tuningScan == null || CollectionUtils.compareElements(this.tuningScan.getWifi(), this.lastScan.getWifi(), MacAddressed.BY_MAC) <= 0)) {
                    this.log.debug("server already returned no tiles for this set of aps");
                    sendAp = false;
                }

                if (sendCell && !this.lastScan.getCell().isEmpty() && this.cellNullCache.tryRemove(this.lastScan.getCell())) {
                    this.log.debug("server already returned no tiles for this set of cells");
                    sendCell = false;
                }

                if (!sendAp && !sendCell) {
                    this.log.debug("no need to re-issue TilingRQ");
                    return false;
                }

                // After more than the configured number of empty cell-only answers, cell requests
                // pause until the timeout since the last empty answer has passed. Then the counter
                // restarts from 0.
                if (sendCell && !forceFull && this.failedCellRqCount > WpsConfig.getMaxFailedCellOnlyRqAttempts()) {
                    if (!ASSERTIONS_OFF && this.cellOnlyTimer == null) {
                        throw new AssertionError();
                    }

                    long sinceLastAttempt = this.cellOnlyTimer.elapsed();
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("last " + this.failedCellRqCount + " cell-only TilingRQ's returned no tiles, " + sinceLastAttempt + "ms elapsed since last attempt");
                    }

                    if (sinceLastAttempt < WpsConfig.getFailedCellOnlyRqTimeout()) {
                        this.log.debug("not posting cell-only TilingRQ");
                        return false;
                    }

                    this.log.debug("too long elapsed since last attempt, will post new cell-only TilingRQ");
                    this.failedCellRqCount = 0;
                }
            }

            // tilingRunning is set and the flags are rewritten with what will be sent before the
            // call, because onTilingResult and handleRqFailure read them.
            this.tilingRunning = true;
            this.wantApTiles = wantAp;
            this.wantCellTiles = wantCell;
            int size = WpsXmlBuilder.scanListSizeHint(this.scanHistory.getCurrent(), true);
            // SSIDs are included only if the whole history fits. For example, 9000 bytes against a
            // maximum of 8000 sends the history without SSIDs.
            final boolean includeSsid = (long)size <= this.rqMaxSize;
            this.rqScan = wantAp ? this.lastScan : null;
            // Marks history entries whose own size hint exceeds rqMaxSize, using the same SSID
            // choice as the request. It is passed to takePartialSnapshot.
            Filter overLimitFilter = new Filter() {
                @Override
                public boolean accept(Object item) {
                    return this.isOverLimit((IndexedScanList)item);
                }

                private boolean isOverLimit(IndexedScanList scans) {
                    return WpsXmlBuilder.scanListSizeHint(scans, includeSsid) > rqMaxSize;
                }
            };
            if (Diagnostics.isEnabled()) {
                Diagnostics.record(LogEvents.requestEvent("TilingRQ", EventBuilder.field("purpose", purpose), EventBuilder.field("size", size), EventBuilder.field("sizeNoSsid", sizeNoSsid), EventBuilder.field("maxSize", this.rqMaxSize), EventBuilder.field("includeSsid", includeSsid)));
            }

            if (!this.tilingClient.startTiling(this.scanHistory.takePartialSnapshot(overLimitFilter), this.lastScan, wantAp, wantCell, includeSsid)) {
                this.log.debug("unable to post tiling request");
                // A request the client refuses is handled as a failure, which rolls the snapshot
                // back and resets the running flags.
                this.handleRqFailure();
                return false;
            } else {
                // The size is measured from the snapshot actually taken. It is counted toward the
                // accumulated total only if onTilingResult succeeds.
                this.pendingRqSize = (long)WpsXmlBuilder.scanListSizeHint(this.scanHistory.getSnapshot(), includeSsid);
                ++this.rqSentCount;
                this.rqTimer = Timestamp.obtain();
                // The power-wifi timer is moved forward only on AP requests, and only when it is
                // already running or external power and a network connection hold now.
                if (wantAp && (this.powerWifiTimer != null || this.onExternalPower && this.onWifi)) {
                    this.log.debug("setting periodic power-wifi timer");
                    this.powerWifiTimer = this.rqTimer;
                }

                return true;
            }
        }
    }

    /**
     * Pending flags are re-derived from the leftover queues, which undoes clearTileRequest, and
     * the download chain restarts.
     */
    private void resumeTileDownloads() {
        if (!this.resumePending) {
            this.log.warn("tile downloads are not scheduled for resume");
        } else {
            this.apTilesPending = !this.apTileQueue.isEmpty();
            this.cellTilesPending = !this.cellTileQueue.isEmpty();
            this.log.debug("resuming tile downloads");
            this.downloadNextTile();
        }
    }

    /**
     * Returns (AP enabled, cell enabled). Both are false when the directory is unset, empty, not a
     * directory or can't be listed, which turns downloading off in the constructor.
     */
    private Pair loadExistingTiles() {
        Pair enabled = Pair.of(Boolean.FALSE, Boolean.FALSE);
        if (this.tileDirectory != null && this.tileDirectory.length() != 0) {
            if (!this.tileDirectory.endsWith(File.separator)) {
                this.tileDirectory += File.separator;
            }

            File directory = new File(this.tileDirectory);
            if (!directory.isDirectory()) {
                this.log.error(directory + " is not a directory");
                return enabled;
            } else {
                boolean cellTilesEnabled = WpsConfig.getCellTileSizeRatio() > 0.0D;
                enabled = Pair.of(Boolean.TRUE, cellTilesEnabled);
                if (this.log.isDebugEnabled()) {
                    this.log.debug("looking for existing tiles in " + directory + "...");
                }

                File[] files = directory.listFiles();
                if (files == null) {
                    if (this.log.isErrorEnabled()) {
                        this.log.error("failed to enumerate files in " + directory);
                    }

                    return enabled;
                } else {
                    ArrayList tiles = new ArrayList();
                    File[] candidates = files;
                    int fileCount = files.length;

                    for(int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                        File file = candidates[fileIndex];
                        // Only names ending in .dat are parsed, and anything Tile.fromFile rejects
                        // is ignored.
                        if (file.getName().endsWith(".dat")) {
                            Tile tile = Tile.fromFile(file);
                            if (tile != null) {
                                if (!file.isFile()) {
                                    if (this.log.isWarnEnabled()) {
                                        this.log.warn("tile " + file + " is not a file?!");
                                    }
                                } else {
                                    if (this.log.isDebugEnabled()) {
                                        this.log.debug("found tile " + file);
                                    }

                                    tiles.add(tile);
                                }
                            }
                        }
                    }

                    // Newest versions come first, so within each kind the newest tile gets index
                    // 0.
                    Collections.sort(tiles, Tile.DESCENDING_VERSION);
                    Filter userFilter = new Filter() {
                        @Override
                        public boolean accept(Object item) {
                            return this.isUserApTile((Tile)item);
                        }

                        private boolean isUserApTile(Tile tile) {
                            return tile.isUserTile();
                        }
                    };
                    Filter cellFilter = new Filter() {
                        @Override
                        public boolean accept(Object item) {
                            return this.isCellTile((Tile)item);
                        }

                        private boolean isCellTile(Tile tile) {
                            return tile.isCellular();
                        }
                    };
                    Timestamp now = Timestamp.obtain();
                    // User AP tiles are opened first, then plain AP tiles, then cell tiles, and
                    // cell tiles only when the cell ratio is above zero.
                    this.openTiles(tiles, AndPredicate.of(NotPredicate.of(cellFilter), userFilter), now);
                    this.openTiles(tiles, AndPredicate.of(NotPredicate.of(cellFilter), NotPredicate.of(userFilter)), now);
                    if (cellTilesEnabled) {
                        this.openTiles(tiles, cellFilter, now);
                    }

                    return enabled;
                }
            }
        } else {
            return enabled;
        }
    }

    /**
     * Takes tiles from the queues until one download starts, then returns. The next call comes
     * from onTileData or onFailure. Tiles that are skipped, declined or refused loop straight on,
     * and the session ends once both queues are done.
     */
    final synchronized void downloadNextTile() {
        while(this.hasPendingDownloads()) {
            Pair next = this.nextTileToDownload();
            final Tile tile = (Tile)next.first;
            if (!ASSERTIONS_OFF && (Integer)next.second == 0) {
                throw new AssertionError();
            }

            // For example, a position of -3 means the third group with no listener call, so index
            // is 2. A position of 3 means the head of the third group, with a listener call.
            boolean notifyListener = (Integer)next.second >= 0;
            final int index = Math.abs((Integer)next.second) - 1;
            if (tile == null) {
                this.log.debug("finished downloading last tile");
                if (this.tilingListener != null) {
                    // When a queue runs dry, the listener is called with (index, index), where
                    // index is the number of groups taken. The loop then continues with the other
                    // queue.
                    this.tilingListener.tilingCallback(index, index);
                }
            } else {
                int total = this.tileCountFor(tile);
                Tile cached = this.tileSetFor(tile).getBestTile(tile);
                String purpose;
                if (cached != null) {
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("tile intersecting " + index + "(" + tile + ") already in cache, " + cached);
                    }

                    // Once a request is sent after tuning, a cached user AP tile that is already
                    // at least as new and a prefix of the main tile makes waiting for tuned data
                    // pointless.
                    if (this.tuningScan != null && this.rqSentCount > this.rqCountAtTuning && index == 0 && isUserApTile(tile) && cached.getVersion() >= tile.getVersion() && cached.isPrefixOf(tile)) {
                        this.log.debug("cancelling fetch of tuned data because needed user tile is already present");
                        this.tuningScan = null;
                    }

                    if (this.tuningScan != null && index == 0 && isUserApTile(tile)) {
                        this.log.debug("downloading main user tile since a tuning occurred");
                        purpose = "main_user_tuning";
                    } else if (tile.isStrictPrefixOf(cached)) {
                        this.log.debug("downloading tile since it is larger than existing one");
                        purpose = "larger";
                    } else if (tile.getVersion() > cached.getVersion() && (index == 0 || this.onWifi && this.onExternalPower)) {
                        if (index == 0) {
                            this.log.debug("downloading main tile since it is newer than existing one");
                            purpose = "main_newer";
                        } else {
                            this.log.debug("downloading tile since it is newer while on Wi-Fi and external power");
                            purpose = "external_power_wifi";
                        }
                    } else {
                        if (tile.getVersion() - cached.getVersion() < 1166400L) {
                            this.log.debug("skipping download of tile");
                            continue;
                        }

                        this.log.debug("downloading tile since it is much newer than existing one");
                        purpose = "much_newer";
                    }
                } else {
                    purpose = "new";
                }

                // A tile with size zero or less has no data to fetch, even when it is new.
                if (tile.getSize() <= 0L) {
                    this.log.debug("skipping download of empty tile");
                    continue;
                }

                if (this.tilingListener != null && notifyListener) {
                    if (!ASSERTIONS_OFF && index >= total) {
                        throw new AssertionError();
                    }

                    WPSContinuation continuation = this.tilingListener.tilingCallback(index, total);
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("WPS_TilingCallback returned " + (continuation == WPSContinuation.WPS_CONTINUE ? "WPS_CONTINUE" : (continuation == WPSContinuation.WPS_STOP ? "WPS_STOP" : "unknown value")) + " for tile " + (index + 1) + " (" + tile + ")");
                    }

                    // Any answer other than WPS_CONTINUE stops downloads of this kind and puts the
                    // tile back, so a later resume starts with it.
                    if (continuation != WPSContinuation.WPS_CONTINUE) {
                        this.clearTileRequest(tile);
                        this.addTileToQueue(tile, index);
                        continue;
                    }
                }

                if (this.log.isDebugEnabled()) {
                    this.log.debug("downloading " + tileLabel(tile) + " tile " + (index + 1) + "/" + total + " (" + tile + ")" + "...");
                }

                if (Diagnostics.isEnabled()) {
                    Diagnostics.record(LogEvents.requestEvent("TileRQ", EventBuilder.field("purpose", purpose), EventBuilder.field("id", tile.getName()), EventBuilder.field("size", tile.getSize())));
                }

                // The count only increases when the client accepts the download. The tuning check
                // in onTileData compares against it.
                if (this.tilingClient.startDownload(tile, index)) {
                    ++this.tileDownloadCount;
                    return;
                }

                this.log.error("couldn't download tile " + (index + 1) + "/" + total + " (" + tile + ")" + "...");
                // If the client can't start a download, this whole kind stops until it is resumed.
                // The loop may still serve the other queue.
                this.clearTileRequest(tile);
            }
        }

        this.log.debug("no more tiles to download");
        this.networkSession.terminate();
    }

    final boolean hasPendingDownloads() {
        return this.apTilesPending || this.cellTilesPending;
    }

    /**
     * Counts whole groups removed from the queue. For example, a count of 5 with 3 left gives 2,
     * and a group that is only partly taken does not count yet.
     */
    private int apTilesDownloaded() {
        return this.apTileCount - this.apTileQueue.size();
    }

    private int cellTilesDownloaded() {
        return this.cellTileCount - this.cellTileQueue.size();
    }

    // returns the next tile and its 1-based position; the position is negative for tiles after the first of a group
    private Pair nextTileToDownload() {
        if (!ASSERTIONS_OFF && !this.hasPendingDownloads()) {
            throw new AssertionError();
        } else {
            boolean cellNext = ComparablePair.of(!this.apTilesPending, this.apTilesDownloaded()).compareWith(ComparablePair.of(!this.cellTilesPending, this.cellTilesDownloaded())) > 0;
            List queue;
            int position;
            if (cellNext) {
                queue = this.cellTileQueue;
                position = this.cellTilesDownloaded();
            } else {
                queue = this.apTileQueue;
                position = this.apTilesDownloaded();
            }

            ++position;
            // An empty queue clears its pending flag and yields a null tile with position count +
            // 1. downloadNextTile reports that to the listener as the finish.
            if (queue.isEmpty()) {
                if (cellNext) {
                    this.cellTilesPending = false;
                } else {
                    this.apTilesPending = false;
                }

                return Pair.of((Object)null, position);
            } else {
                List group = (List)queue.get(0);
                // Tiles are nulled from the front of the group, so the next one follows the last
                // null. For example, [null, T2, T3] gives slot 1, and T2 is returned with a
                // negative position.
                int slot = group.lastIndexOf((Object)null) + 1;
                if (!ASSERTIONS_OFF && slot >= group.size()) {
                    throw new AssertionError();
                } else {
                    Tile tile = (Tile)group.set(slot, (Object)null);
                    if (slot > 0) {
                        position = -position;
                    }

                    // The group is dropped once its last tile is taken. That removal is what
                    // advances the downloaded count.
                    if (slot >= group.size() - 1) {
                        queue.remove(0);
                    }

                    return Pair.of(tile, position);
                }
            }
        }
    }

    /**
     * Ends the session, clears the running and wanted flags, restores the history snapshot so
     * those scans are sent again, and drops the thresholds back to the defaults unless they are
     * clamped.
     */
    final void handleRqFailure() {
        if (!this.tilingRunning) {
            this.log.warn("TilingRQ failed when not running");
        }

        this.log.debug("handling failure");
        this.networkSession.terminate();
        this.wantCellTiles = false;
        this.wantApTiles = false;
        this.tilingRunning = false;
        this.scanHistory.rollBackSnapshot();
        this.revertRqSizes();
    }

    final void resetCellFailures() {
        if (this.failedCellRqCount > 0) {
            if (this.log.isDebugEnabled()) {
                this.log.debug("main ap tile changed, resetting failed cell rq counter from " + this.failedCellRqCount + " to 0");
            }

            this.failedCellRqCount = 0;
        }

    }

    /**
     * The number of download groups kept per kind, which depends on whether a network connection
     * is up.
     */
    final int rqSizeLimit() {
        return this.onWifi ? WpsConfig.getMaxTilesToDownloadOnWifi() : WpsConfig.getMaxTilesToDownloadOnCell();
    }

    private int fullRqThreshold() {
        return (Integer)this.rqSizes.first;
    }

    private int almostFullRqThreshold() {
        return (Integer)this.rqSizes.second;
    }

    /**
     * This does nothing while clamped. Otherwise it returns the thresholds to the defaults and
     * restarts accumulation, but leaves rqMaxSize unchanged.
     */
    private void revertRqSizes() {
        if (!this.rqSizesClamped && !this.rqSizes.equals(defaultRqSizes)) {
            this.accumulatedRqSize = 0L;
            this.rqSizes = defaultRqSizes;
            this.log.debug("reverting RQ sizes to (" + this.rqSizes + ")");
            this.applyRqSizes();
        }

    }

    /**
     * For example, with a threshold of 50000 and 52000 accumulated, the thresholds switch to the
     * large sizes. A clamp, a negative threshold, or sizes already at the large values leave them
     * unchanged.
     */
    final void increaseRqSizes() {
        if (rqIncreaseThreshold >= 0 && this.accumulatedRqSize >= (long)rqIncreaseThreshold && !this.rqSizesClamped && !this.rqSizes.equals(maxRqSizes)) {
            this.rqSizes = maxRqSizes;
            this.log.debug("increasing RQ sizes to (" + this.rqSizes + ")");
            this.applyRqSizes();
        }

    }

    /**
     * The client is aborted and the session ended before the lock is taken. Only the
     * missing-main-tile flag is reset.
     */
    public void shutdown() throws InterruptedException {
        this.tilingClient.abort();
        this.networkSession.terminate();
        synchronized(this) {
            this.mainTileMissing = false;
        }
    }

    public synchronized void onPowerChanged(PowerSource source) {
        // Losing external power stops the periodic power-wifi requests by clearing their timer.
        this.onExternalPower = source == PowerSource.EXTERNAL;
        if (!this.onExternalPower && this.powerWifiTimer != null) {
            this.log.debug("clearing periodic power-wifi request timer");
            this.powerWifiTimer = null;
        }

    }

    public void addScan(LocationSet scan, HitCollection hits, List observations, boolean useCells, boolean networkAllowed, boolean includeCellTiles, boolean forceFull) {
        this.addScan(scan, hits, observations, useCells, networkAllowed, includeCellTiles, forceFull, false);
    }

    /**
     * Records a scan without any tile lookup. Only addScan's history-size check can schedule a
     * request from it.
     */
    public void addCellScan(LocationSet scan, boolean networkAllowed) {
        this.addScan(scan, (HitCollection)null, (List)null, false, networkAllowed, false, false, true);
    }

    public synchronized void onWifiConnectionChanged(Collection connections) {
        boolean wasOnWifi = this.onWifi;
        this.onWifi = hasConnectedWifi(connections);
        if (this.log.isDebugEnabled() && wasOnWifi != this.onWifi) {
            this.log.debug("wifi connected changed from '" + wasOnWifi + "' to '" + this.onWifi + "'");
        }

    }

    /**
     * The session is scheduled with a value of 30 minutes in milliseconds, and only when
     * shouldRequestNetwork agrees.
     */
    public void postTilingRq() {
        if (!this.tilingReady) {
            this.log.debug("tiling is not ready in postTilingRQ (deep search is in progress)");
        } else {
            synchronized(this) {
                if (this.shouldRequestNetwork()) {
                    this.networkSession.schedule(30L * 60L * 1000L);
                }

            }
        }
    }

    /**
     * This only sets a flag. The actual resume happens in onNetworkStart once a session starts.
     */
    public void resumeDownloads() {
        if (!this.tilingReady) {
            this.log.debug("not resuming since deep search is in progress");
        } else {
            synchronized(this) {
                this.log.debug("scheduling to resume tile downloads");
                this.resumePending = true;
            }
        }
    }

    @Override
    public synchronized void onNetworkStart() {
        if (this.isTilingRqNeeded()) {
            if (!this.sendTilingRq()) {
                this.networkSession.terminate();
            }
        } else if (this.canResumeDownloads()) {
            this.resumeTileDownloads();
        } else {
            this.log.debug("network is no longer needed");
            this.networkSession.terminate();
        }

        this.resumePending = false;
    }

    @Override
    public void onNetworkStop() {
        try {
            this.shutdown();
        } catch (InterruptedException interrupted) {
            this.log.debug("interrupted while shutting down tiling");
        }

    }

    @Override
    public void onTimeout() {
        this.log.debug("timed out waiting for network");
    }
}
