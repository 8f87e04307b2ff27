package com.fenbetia.wps.tiling;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.CollectionUtils.AndPredicate;
import com.fenbetia.util.Filter;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.cache.LocationDatabase;
import com.fenbetia.wps.cache.LookupCache;
import com.fenbetia.wps.cache.LookupCache.ResultList;
import com.fenbetia.wps.cache.Observation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of cached tiles. This class tracks tiles' position and coverage as well as their age.
 * Ensures that old tiles get evicted.
 * <br/>
 * The collection hands out references to cached tiles, so that only one tile per backend Database is
 * opened.
 */
public final class TileCollection {
    private TileEntry currentTile; // may differ from tiles.head()
    private final Logger logger;
    private final boolean multiTypeAllowed;
    private long maxDataSize;
    private final long maxTileCount;
    private final LookupCache files;
    private final List tiles;
    private SizeListener sizeListener;
    private long lastTotalSize;

    /**
     * A delegate notified whenever the callers need to know for the new data total.
     */
    public interface SizeListener {
        public void onSizeChanged(long size);
    }

    /**
     * Creates a TileCollection. Only one tile type at a time which is not main can be cached
     * @param authentication the authentication record used to access the tiles
     * @param maxDataSizeTotal the maximum data size (in bytes) a collection can store before evicting tiles
     * @param maxOpenedFiles the maximum number of open file pointers allowed
     */
    public TileCollection(WPSAuthentication authentication, long maxDataSizeTotal, int maxOpenedFiles) {
        // In single-type mode, adding a tile that overlaps one of another type makes addTile
        // throw.
        this(authentication, false, maxDataSizeTotal, maxOpenedFiles);
    }

    /**
     * Creates a TileCollection. Several tiles may be cached of the same tile type (i.e. terrestrial
     * and wifi)
     * @param authentication the authentication record used to access the tiles
     * @param maxDataSizeTotal the maximum data size (in bytes) a collection can store before evicting tiles
     * @param maxOpenedFiles the maximum number of open file pointers allowed
     */
    public TileCollection(WPSAuthentication authentication, boolean multiType, long maxDataSizeTotal,
            int maxOpenedFiles) {
        // Integer.MAX_VALUE leaves the tile count effectively unlimited, and the log messages
        // treat it as having no count limit.
        this(authentication, multiType, maxDataSizeTotal, maxOpenedFiles, Integer.MAX_VALUE);
    }

    /**
     * Creates a TileCollection. Several tiles may be cached of the same tile type (i.e. terrestrial
     * and wifi)
     * @param authentication the authentication record used to access the tiles
     * @param maxDataSizeTotal the maximum data size (in bytes) a collection can store before evicting tiles
     * @param maxOpenedFiles the maximum number of open file pointers allowed
     * @param maxTiles the maximum number of tiles to keep
     */
    public TileCollection(WPSAuthentication authentication, boolean multiType, long maxDataSizeTotal,
            int maxOpenedFiles, int maxTiles) {
        // Zero is accepted. With a zero byte quota, every tile with a nonzero size is evicted,
        // main or not.
        if (maxDataSizeTotal < 0) {
            throw new IllegalArgumentException("maxDataSizeTotal must not be negative");
        }
        if (maxOpenedFiles < 0) {
            throw new IllegalArgumentException("maxOpenedFiles must not be negative");
        }

        this.logger = Logger.getLogger(TileCollection.class);
        this.multiTypeAllowed = multiType;
        this.maxDataSize = maxDataSizeTotal;
        this.maxTileCount = maxTiles;

        files = new LookupCache(authentication, maxOpenedFiles);
        tiles = new LinkedList();
        sizeListener = null;
        lastTotalSize = -1;
    }

    private TileEntry removeTileAt(int idx) {
        // A list iterator must be advanced with next() before remove() is allowed. The entry is
        // read here because removeTile drops it from the list.
        final Iterator iterator = tiles.listIterator(idx);
        iterator.next();

        final TileEntry tile = (TileEntry)tiles.get(idx);

        removeTile(tile, iterator);

        return tile;
    }

    private TileEntry findTileByFile(LocationDatabase file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        if (currentTile != null && file.equals(currentTile.getFile())) {
            return currentTile;
        }

        for (Iterator iterator = tiles.iterator(); iterator.hasNext();) {
            final TileEntry tile = (TileEntry)iterator.next();

            if (file.equals(tile.getFile())) {
                return tile;
            }
        }

        return null;
    }

    /**
     * Returns true if several tile types are allowed and the tile overlaps the current main tile
     */
    private boolean overlapsMain(com.fenbetia.wps.tiling.Tile tileId) {
        final TileEntry mCurrentTile = this.currentTile;

        // Always false in single-type mode, and also false while there is no main tile.
        return multiTypeAllowed ? mCurrentTile != null ? tileId.overlaps(mCurrentTile.getTile()) : false
                : false;
    }

    /**
     * Judges whether the last tile needs to be removed based on the number of tiles and their size. A main
     * tile at the end of the collection is kept when only the size quota is exceeded and that quota is not
     * zero.
     * @param dataSizeTotal the current total size of the tiles in bytes
     * @return true if the tile needs to be removed to save space and number of files
     */
    private boolean needsEviction(long dataSizeTotal) {
        if (tiles.isEmpty()) {
            return false;
        }

        // The tile count limit is checked before the byte quota and evicts even a main tile. Only
        // the byte quota spares main tiles.
        if (tiles.size() > maxTileCount // max number of tiles reached ...
        ) {
            if (logger.isDebugEnabled()) {
                logger.debug("the number of the tiles exceeds quota (" + tiles.size() + "/" + maxTileCount + ")");
            }

            return true;
        }

        if (dataSizeTotal <= maxDataSize) {
            return false;
        }

        // After the sort, main tiles come first. A main tile in last place therefore means every
        // tile is main, so stopping here keeps all of them. With a maxDataSize of 0 this exception
        // does not apply, and tiles are removed until the total is 0 or less.
        final TileEntry tile = (TileEntry)tiles.get(tiles.size() - 1);

        // if we go over quotas but the last tile is main then keep it, unless the maxDataSize is 0
        if (tile.isMain() && maxDataSize > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("keeping main tile even though it exceeds quota (" + (dataSizeTotal / 1024) + "/"
                        + (maxDataSize / 1024) + "KB)");
            }

            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("the size of the tiles exceeds quota (" + (dataSizeTotal / 1024) + "/"
                    + (maxDataSize / 1024) + "KB)");
        }

        return true;
    }

    /**
     * Checks the number of files and size of data to judge if the quota is reached and removes as many tiles as
     * necessary bring the collection to a preferred data volume
     * @return total tile dataSize after removing spurious files
     */
    private long evictToQuota() {
        long dataSizeTotal = totalSize();

        if (Tunables.logInternal) {
            logger.debug("current tile stats: " + tiles);
        }

        // Eviction depends on this sort. compareByPriority puts the highest-priority tiles first,
        // so needsEviction and the loop below only ever look at, and remove, the last and least
        // valued tile.
        Collections.sort(tiles);

        if (Tunables.logInternal) {
            logger.debug("sorted tile stats: " + tiles);
        }

        while (needsEviction(dataSizeTotal)) {
            final int index = tiles.size() - 1;
            final TileEntry tile = (TileEntry)tiles.get(index);

            if (logger.isDebugEnabled()) {
                logger.debug("deleting tile " + tile.getTile());
            }

            final long tileSize = tile.tileId.getSize();

            // Each evicted size was part of the sum taken at the start, so the total cannot drop
            // below zero here.
            assert dataSizeTotal >= tileSize;

            dataSizeTotal -= tileSize;

            removeTileAt(index);
        }

        return dataSizeTotal;
    }

    /**
     * The iterator must be positioned on this tile. The file is closed before it is deleted from
     * disk. The entry also leaves the list before updateSize, so the reported total no longer
     * includes it.
     */
    private void removeTile(TileEntry tile, Iterator iterator) {
        if (logger.isDebugEnabled()) {
            logger.debug("removing tile " + tile + " from collection...");
        }

        logTileOp("removed", tile.tileId);

        if (tile.getFile() != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("closing tile " + tile);
            }

            files.removeFile(tile.getFile());
        }

        deleteFile(tile.tileId.getFilePath());

        iterator.remove();

        updateSize(true);
    }

    private void deleteFile(String filePath) {
        if (logger.isDebugEnabled()) {
            logger.debug("delete file " + filePath);
        }

        final File file = new File(filePath);

        // Missing paths and directories are skipped. A failed delete is only logged, and the tile
        // still leaves the collection.
        if (file.exists() && !file.isDirectory() && !file.delete()) {
            logger.warn("unable to delete file: " + file);
        }
    }

    private static void logTileOp(String op, com.fenbetia.wps.tiling.Tile tile) {
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(EventBuilder.create("tileOp",
                    EventBuilder.create("op", op), // 'added', 'removed'
                    EventBuilder.create("tileId", tile.toString())));
        }
    }

    private void removeTiles(List obsoleteFiles) {
        for (Iterator iterator = obsoleteFiles.iterator(); iterator.hasNext();) {
            final LocationDatabase file = (LocationDatabase)iterator.next();
            final TileEntry tile = findTileByFile(file);

            if (tile != null) {
                // Clearing the file reference makes removeTile skip removeFile for files the lookup
                // reported as obsolete. The file on disk is still deleted.
                tile.releaseFile();

                deleteTile(tile);
            }
        }
    }

    /**
     * Iterates through the results and get as set of cell infos and diffs with the cells found in the
     * hits (wifi cells).
     */
    private void logUnknownTiles(List cells, Map file2Tile) {
        // unknown ends up as the reported cells that no tile had hits for. tile2Set maps each tile
        // name to the cells it held.
        final Set unknown = new HashSet();

        for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
            final AccessPointRecord cell = (AccessPointRecord)iterator.next();

            unknown.add(cell.getCell());
        }

        final Map tile2Set = new HashMap();

        for (Iterator iterator = file2Tile.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final String tileName = ((TileEntry)entry.getKey()).tileId.getName();
            final Set cellSet = ((HitCollection)entry.getValue()).getKeys();

            unknown.removeAll(cellSet);

            tile2Set.put(tileName, CollectionUtils.toStringSet(cellSet));
        }

        logLookup(CollectionUtils.toStringSet(unknown), tile2Set);
    }

    private static void logLookup(Set unknown, Map tile2Set) {
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(EventBuilder.create("tileLookup",
                    EventBuilder.create("unknown", unknown),
                    EventBuilder.create("located", tile2Set)));
        }
    }

    /**
     * The total is computed only when a listener or diagnostics will use it. An unchanged total
     * fires nothing. lastTotalSize starts at -1, so the first computed total is normally reported.
     */
    private void updateSize(boolean logOp) {
        if (sizeListener != null || Diagnostics.isEnabled()) {
            final long totalSize = totalSize();

            if (lastTotalSize == totalSize) {
                return;
            }

            lastTotalSize = totalSize;

            if (logOp) {
                logInfo();
            }

            final SizeListener listener = sizeListener;

            if (listener != null) {
                listener.onSizeChanged(totalSize);
            }
        }
    }

    private void deleteTile(TileEntry tile) {
        final int index = tiles.indexOf(tile);

        // if this throws then something is wrong
        if (index < 0) {
            throw new IllegalStateException("Attempted to delete a non-existent tile");
        }

        removeTileAt(index);
    }

    /**
     * Iterates through the results and get as set of cell infos and diffs with the cells found in the
     * hits (wifi cells).
     */
    private void logLookupOutcome(List cells, Map file2Tile) {
        // Same result as logUnknownTiles, built from cell readings and observation lists instead
        // of access point records and hit collections.
        final Set unknown = new HashSet();

        for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
            final CellReading cell = (CellReading)iterator.next();

            unknown.add(cell.getCell());
        }

        final Map tile2Set = new HashMap();

        for (Iterator iterator = file2Tile.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final String namespace = ((TileEntry)entry.getKey()).tileId.getName();
            final ResultList resultList = (ResultList)entry.getValue();
            final Set tmpHits = new HashSet();

            for (Iterator i = resultList.iterator(); i.hasNext();) {
                final Observation observation = (Observation)i.next();

                tmpHits.add(observation.getCell());
            }

            unknown.removeAll(tmpHits);

            tile2Set.put(namespace, CollectionUtils.toStringSet(tmpHits));
        }

        logLookup(CollectionUtils.toStringSet(unknown), tile2Set);
    }

    abstract static class TileFilter implements Filter {
        protected final com.fenbetia.wps.tiling.Tile tileId;

        TileFilter(TileCollection owner, com.fenbetia.wps.tiling.Tile tile) {
            this.tileId = tile;
        }
    }

    static class TypeFilter extends TileFilter {
        TypeFilter(TileCollection owner, com.fenbetia.wps.tiling.Tile tile) {
            super(owner, tile);
        }

        @Override
        public boolean accept(Object obj) {
            return matchesType((TileEntry)obj);
        }

        public boolean matchesType(TileEntry tile) {
            return tileId.getType() == tile.getTile().getType();
        }
    }

    static class CoveredTileFilter extends TileFilter {
        CoveredTileFilter(TileCollection owner, com.fenbetia.wps.tiling.Tile tile) {
            super(owner, tile);
        }

        @Override
        public boolean accept(Object obj) {
            return matchesTile((TileEntry)obj);
        }

        public boolean matchesTile(TileEntry tile) {
            return tileId.overlaps(tile.getTile());
        }
    }

    private synchronized Iterable tilesMatching(com.fenbetia.wps.tiling.Tile tileId) {
        return CollectionUtils.filtered(tiles,
                AndPredicate.of(new CoveredTileFilter(this, tileId), new TypeFilter(this, tileId)));
    }

    /**
     * Gets the total size of all tile files
     */
    private long totalSize() {
        long totalSize = 0;

        for (Iterator iterator = tiles.iterator(); iterator.hasNext();) {
            final TileEntry tile = (TileEntry)iterator.next();

            totalSize += tile.tileId.getSize();
        }

        return totalSize;
    }

    private static class TileEntry implements Comparable {
        final TileCollection owner;
        private Boolean main;
        private Integer mainCount;
        private boolean wifi;
        private Integer wifiCount;
        private final com.fenbetia.wps.tiling.Tile tileId;
        private LocationDatabase file;
        private Timestamp access;
        private Integer index;

        TileEntry(TileCollection owner, com.fenbetia.wps.tiling.Tile tileId, LocationDatabase file,
                Timestamp access, int index) {
            this.owner = owner;
            this.main = Boolean.FALSE;
            this.mainCount = 0;
            this.wifi = false;
            this.wifiCount = 0;
            this.tileId = tileId;
            this.file = file;
            this.access = access;
            this.index = index;
        }

        /**
         * A negative result means this tile ranks higher and sorts earlier. For example, if this
         * is main and another is not, FALSE.compareTo(TRUE) is -1, so this comes first.
         */
        public int compareByPriority(TileEntry another) {
            if (this == another) {
                return 0;
            }

            int result;

            /**
             * The criteria is as follows:
             * - First: prefer main to non-main tiles.
             * - Second: if both tiles are or are not main and neither has been a main tile more
             *   than once, prefer one that has been a main tile.
             * - Third: if this tile has been a main tile, prefer one that has been counted as
             *   containing the locations (based on already scanned wifi cells)
             * - Fourth: prefer by recency of use
             * - Fifth: prefer the tile that has a lesser index
             */
            result = another.main.compareTo(main); // main tiles first

            if (result != 0) {
                return result;
            }

            // mainCount only decides here while both counts are 0 or 1, and then 1 beats 0. When
            // either count is 2 or more, the later criteria decide.
            if (another.mainCount <= 1 && mainCount <= 1) {
                result = another.mainCount.compareTo(mainCount);

                if (result != 0) {
                    return result;
                }
            }

            if (mainCount > 0) {
                result = another.wifiCount.compareTo(wifiCount); // tiles with valid data

                if (result != 0) {
                    return result;
                }
            }

            result = access.compareTimestamp(another.access);

            if (result != 0) {
                return result;
            }

            // As a last resort, the lower index sorts first.
            return index.compareTo(another.index);
        }

        com.fenbetia.wps.tiling.Tile getTile() {
            return tileId;
        }

        void setIndex(int index) {
            this.index = index;
        }

        void setAccess(Timestamp access) {
            this.access = access;
        }

        LocationDatabase getFile() {
            return file;
        }

        void releaseFile() {
            file = null;
        }

        @Override
        public int compareTo(Object obj) {
            return compareByPriority((TileEntry)obj);
        }

        /**
         * The count rises only on the change from not main to main, so marking a main tile again
         * does not count twice.
         */
        void markMain() {
            if (!main.booleanValue()) {
                main = Boolean.TRUE;
                ++mainCount;
            }
        }

        boolean isMain() {
            return main.booleanValue();
        }

        /**
         * As with markMain, wifiCount rises once per change from unmarked to marked.
         */
        void markWifi() {
            if (!wifi) {
                wifi = true;
                ++wifiCount;
            }
        }

        /**
         * Only the current flags are cleared. mainCount and wifiCount are kept and still affect
         * ordering.
         */
        void clearMarks() {
            main = Boolean.FALSE;
            wifi = false;
        }

        @Override
        public String toString() {
            return tileId.toString() + " (isMain:" + main + ",wasMain:" + mainCount + ",wifi:" + wifi
                    + ",wasWifi:" + wifiCount + ",access:" + access + ",index:" + index + ")";
        }
    }

    /**
     * Attempts to replace the current main tile. The new tile is promoted - marked relevant for the
     * current session
     */
    private com.fenbetia.wps.tiling.Tile setMainTile(TileEntry newTile) {
        if (newTile == null) {
            return null;
        }

        final TileEntry mCurrentTile = currentTile;

        // Selecting the tile that is already current changes no marks.
        if (newTile != mCurrentTile) {
            newTile.markMain();

            currentTile = newTile;

            // In single-type mode only the previous main tile loses its marks. In multi-type mode
            // every listed tile is reassessed: a tile overlapping the new one becomes main, and
            // any other tile loses both its main and wifi marks.
            if (!multiTypeAllowed) {
                if (mCurrentTile != null) {
                    mCurrentTile.clearMarks();
                }
            } else {
                for (Iterator iterator = tiles.iterator(); iterator.hasNext();) {
                    final TileEntry tile = (TileEntry)iterator.next();

                    if (tile.getTile().overlaps(newTile.getTile())) {
                        // overlapping tiles of the other types stay main as well
                        tile.markMain();
                    } else {
                        tile.clearMarks();
                    }
                }
            }
        }

        return newTile.getTile();
    }

    /**
     * Optionally marks the tile as holding wifi hits, then makes it the main tile.
     */
    private com.fenbetia.wps.tiling.Tile selectTile(TileEntry newTile, boolean promoteWifi) {
        if (newTile == null) {
            return null;
        }

        if (promoteWifi) {
            newTile.markWifi();
        }

        return setMainTile(newTile);
    }

    /**
     * Returns a new map whose keys are the Tile instances corresponding to the File keys of the input map.
     * Entries without a matching tile are left out.
     */
    private Map mapFilesToTiles(Map file2Hits) {
        final Map ret = new HashMap();

        for (Iterator iterator = file2Hits.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final LocationDatabase db = (LocationDatabase)entry.getKey();
            final TileEntry tile = findTileByFile(db);

            if (tile != null) {
                ret.put(tile, entry.getValue());
            }
        }

        return ret;
    }

    /**
     * Does a lookup in the collection passing all known wifi cells trying to locate the best tile.
     * @param cells the list of all wifi hits
     * @param ret the collection to fill with Hits
     * @param overrideAge passed on to the lookup of the files
     * @param excludeTiles passed on to the lookup of the files
     * @return the accepted tile or null
     */
    public synchronized com.fenbetia.wps.tiling.Tile lookupAndSelect(List cells, HitCollection ret,
            boolean overrideAge, Set excludeTiles, boolean isH4t) {
        // Every tile with hits gets this same timestamp, so those tiles tie on access in the
        // ordering.
        final Timestamp time = Timestamp.obtain();
        final List obsoleteFiles = new ArrayList();
        final Map file2Tile = mapFilesToTiles(files.lookupAps(cells, obsoleteFiles, overrideAge, excludeTiles));

        int hits = 0;
        TileEntry mostOn = null;

        for (Iterator iterator = file2Tile.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final TileEntry tile = (TileEntry)entry.getKey();
            final HitCollection result = (HitCollection)entry.getValue();

            tile.setAccess(time);
            ret.absorb(result);

            final int count = result.size();

            // Strict > keeps the first tile reaching the highest count. Ties therefore follow the
            // iteration order of a HashMap, which is not fixed. With no hits, mostOn stays null
            // and null is returned.
            if (count > hits) {
                hits = count;
                mostOn = tile;
            }
        }

        if (Diagnostics.isEnabled()) {
            logUnknownTiles(cells, file2Tile);
        }

        // Tiles whose files the lookup reported as obsolete are removed only after their hits were
        // merged into ret.
        removeTiles(obsoleteFiles);

        // The chosen tile is marked as holding wifi hits only for isH4t lookups.
        return selectTile(mostOn, isH4t);
    }

    /**
     * Looks up the specified cells in the tile files and selects the tile with the most hits. Files that fail
     * the lookup are removed from the collection.
     * @param cells the list of all cells to match against entities in the cache
     * @param ret the list to fill with Hits
     * @return the tile with the most hits or null
     */
    public synchronized com.fenbetia.wps.tiling.Tile lookupTiles(List cells, List ret) {
        final Timestamp time = Timestamp.obtain();
        final List obsoleteFiles = new ArrayList();
        final Map file2Hits = mapFilesToTiles(files.lookupCells(cells, obsoleteFiles));

        int hits = 0;
        TileEntry mostOn = null;

        for (Iterator iterator = file2Hits.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry entry = (Map.Entry)iterator.next();
            final TileEntry tile = (TileEntry)entry.getKey();
            final ResultList result = (ResultList)entry.getValue();

            tile.setAccess(time);
            ret.addAll(result);

            final int count = result.size();

            if (count > hits) {
                hits = count;
                mostOn = tile;
            }
        }

        if (Diagnostics.isEnabled()) {
            logLookupOutcome(cells, file2Hits);
        }

        removeTiles(obsoleteFiles);

        // Cell lookups never set the wifi mark.
        return selectTile(mostOn, false);
    }

    public void logInfo() {
        // lastTotalSize stays -1 until updateSize has recorded a total.
        if (Diagnostics.isEnabled()) {
            Diagnostics.report(EventBuilder.create("tileCacheInfo",
                    EventBuilder.create("size", lastTotalSize),
                    EventBuilder.create("count", tiles.size())));
        }
    }

    /**
     * Adds a database to the cache.
     * @param index the index at which the tile is ranked for its location type i.e. its priority in the cache.
     * @param tileId tile id to be added to the collection
     */
    public synchronized void addTile(int index, com.fenbetia.wps.tiling.Tile tileId,
            Timestamp timestamp) {
        addTile(index, tileId, timestamp, true);
    }

    public synchronized void addTile(int index, com.fenbetia.wps.tiling.Tile tileId,
            Timestamp timestamp, boolean logOp) {
        boolean addNewTile = true;

        TileEntry similarTile = null;
        Iterator iterator = tiles.iterator();

        while (iterator.hasNext()) {
            similarTile = (TileEntry)iterator.next();

            final com.fenbetia.wps.tiling.Tile tile = similarTile.getTile();

            if (tile.equals(tileId)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("tile " + tileId + " already in collection");
                }

                addNewTile = false;

                break;
            }

            if (!tileId.overlaps(tile)) {
                continue;
            }

            if (tileId.getType() != tile.getType()) {
                if (!multiTypeAllowed) {
                    // Overlapping tiles met earlier in the loop may already have been replaced and
                    // removed when this throws.
                    throw new UnsupportedOperationException(
                            "This collection doesn't support multiple tile types");
                }

                continue;
            }

            // A higher version always wins. With equal versions, the new tile wins only when its
            // id is a strict prefix of the existing one. Removal goes through the iterator, so the
            // loop continues and one new tile can replace several overlapping older ones.
            if ((tileId.getVersion() > tile.getVersion()) // prefer higher versions
                    || (tileId.getVersion() == tile.getVersion() && // and if versions match prefer to cover more turf
                            tileId.isStrictPrefixOf(tile))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("tile " + tile.getName() + "_" + tile.getVersion() + " is replaced by "
                            + tileId.getName() + "_" + tileId.getVersion());
                }

                removeTile(similarTile, iterator);
                // similarTile invalid, iterator still valid
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("tile " + tileId.getName() + "_" + tileId.getVersion()
                            + " is older than existing " + tile.getName() + "_" + tile.getVersion());
                }

                // Here the existing tile wins. The incoming tile's file is deleted from disk, and
                // the existing entry is reused below.
                deleteFile(tileId.getFilePath());

                addNewTile = false;

                break;
            }
        }

        // similarTile valid iff addNewTile is false
        if (!addNewTile) {
            // Reached with similarTile set to the equal or newer tile that stopped the loop. The
            // caller's index becomes its rank in the file cache and its own index.
            if (!files.promoteFile(index, similarTile.getFile())) {
                if (logger.isWarnEnabled()) {
                    logger.warn("couldn't promote " + similarTile.getTile() + ", deleting the file");
                }

                similarTile.releaseFile();

                deleteTile(similarTile);

                return;
            }

            if (index == 0) {
                setMainTile(similarTile);
            }

            similarTile.setAccess(timestamp);
            similarTile.setIndex(index);

            return; // nothing more to do
        }

        if (logger.isDebugEnabled()) {
            logger.debug("adding tile " + tileId.getName() + "_" + tileId.getVersion() + " to collection ("
                    + (tiles.size() + 1) + ")");
        }

        final String filePath = tileId.getFilePath();
        final LocationDatabase file = files.addFile(index, filePath);

        // Nothing was added to the list, so no eviction or size update follows.
        if (file == null) {
            // can't open the file
            logger.warn("failed to open " + filePath + ", deleting the file...");

            deleteFile(filePath);

            return;
        }

        if (logOp) {
            logTileOp("added", tileId);
        }

        final TileEntry newTile = new TileEntry(this, tileId, file, timestamp, index);

        // setMainTile runs before the new tile is in the list. In multi-type mode its loop
        // therefore cannot clear the new tile's mark; it only re-marks or clears the tiles already
        // present.
        if (index == 0) {
            setMainTile(newTile);
        } else if (overlapsMain(tileId)) {
            // in case of a null currentTile just gets ignored
            newTile.markMain();
        }

        // The tile is appended at the end; the sort in evictToQuota then moves it to its priority
        // position.
        tiles.add(newTile);

        // The tile just added can be evicted here too, for example when the byte quota is 0. The
        // returned total is what remains after eviction.
        long dataSizeTotal = evictToQuota();

        updateSize(logOp);

        // A remaining total of 0 means every tile with a nonzero size, the new one included, has
        // been evicted.
        if (dataSizeTotal == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("max total size of " + (maxDataSize / 1024) + "KB"
                        + (maxTileCount == Integer.MAX_VALUE ? "" : " and max total files of " + maxTileCount)
                        + " was too small to add the tile " + tileId);
            }

            // tile has been deleted and no point continuing
            return;
        }

        // sanity check - the file pointers and the tile list should get cleaned up here
        assert files.fileCount() == tiles.size();

        if (logger.isDebugEnabled()) {
            logger.debug("added tile " + tileId + ". " + tiles.size() + " tiles "
                    + (maxTileCount == Integer.MAX_VALUE ? "" : "/ " + maxTileCount + " tiles ")
                    + (dataSizeTotal / 1024) + "KB / " + maxDataSize / 1024 + "KB");
        }
    }

    /**
     * @param maxDataSize the max size of tiles to keep (in bytes) before tiles are evicted. If new value is less
     * than previous, the cache is cleaned up to allow for this new size
     */
    public synchronized void setMaxDataSize(long maxDataSize) {
        if (maxDataSize < 0) {
            throw new IllegalArgumentException("maxDataSizeTotal must not be negative");
        }

        // Only a lower limit triggers eviction. Raising the limit, or setting the same value,
        // leaves the tiles as they are.
        final boolean spaceGained = maxDataSize < this.maxDataSize ? true : false;

        this.maxDataSize = maxDataSize;

        if (spaceGained) {
            evictToQuota();
        }
    }

    public synchronized void setSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    /**
     * @return the max data size in bytes of the tiles to be cached
     */
    public synchronized long getMaxDataSize() {
        return maxDataSize;
    }

    /**
     * Dives into the collection to look for tiles that overlap the given tile and have its type. Returns a
     * list that has the main tile first if it matches, then other relevant tiles
     */
    public synchronized List getTiles(com.fenbetia.wps.tiling.Tile tileId) {
        final List relevant = new LinkedList();

        for (Iterator iterator = tilesMatching(tileId).iterator(); iterator.hasNext();) {
            final TileEntry tile = (TileEntry)iterator.next();
            final com.fenbetia.wps.tiling.Tile blockId = tile.getTile();

            // The current main tile goes to the front. The others keep list order, which is the
            // priority order from the last sort.
            if (tile != currentTile) {
                relevant.add(blockId);
            } else {
                relevant.add(0, blockId);
            }
        }

        return relevant;
    }

    /**
     * @return the first tile in the collection that overlaps the given tile and has its type, or null if there
     *         is none
     */
    public synchronized com.fenbetia.wps.tiling.Tile getBestTile(com.fenbetia.wps.tiling.Tile tileId) {
        final Iterator iterator = tilesMatching(tileId).iterator();

        // List order is the priority order from the last add or quota change. Lookups change marks
        // and access times without re-sorting.
        return iterator.hasNext() ? ((TileEntry)iterator.next()).getTile() : null;
    }
}
