/*
 * Keeps an ordered list of location database files and answers Wi-Fi access point and cell tower
 * lookups from per-type LRU caches first, then from the files. Files at the front of the list, up
 * to maxOpen of them, are kept loaded. After each search the files with the most hits are moved to
 * the front and the open set is rebalanced. Two generation counters stamp every file load and
 * every file addition. Per-type blacklists record the generation at which a beacon was last
 * searched and not found, so a later search skips every file whose generation is not newer.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.cell.CellIdentity;
import com.fenbetia.spi.cell.CellReading;
import com.fenbetia.spi.cell.GsmCellIdentity;
import com.fenbetia.spi.cell.LteCellIdentity;
import com.fenbetia.spi.cell.UmtsCellIdentity;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.Filter;
import com.fenbetia.util.MathUtil;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.LruCache;
import com.fenbetia.wps.WPSAuthentication;
import com.fenbetia.wps.WpsConfig;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Not thread-safe as shown: every lookup reorders the shared file list, updates caches and
 * blacklists, and loads or clears files with no locking.
 */
public final class LookupCache {

  private final Logger log = Logger.getLogger(LookupCache.class);
  private final WPSAuthentication auth;
  private final int maxOpen;
  /**
   * Ordered list of FileEntry objects, most promoted first. balanceOpenFiles keeps the loaded
   * entries as a prefix of this list. Indexed insertion is clamped to the list size, so an index
   * past the end appends instead of throwing.
   */
  private final LinkedList files = new LinkedList() {
    @Override
    public void add(int location, Object object) {
      insertClamped(location, (FileEntry) object);
    }

    // Example: with 2 entries, insertClamped(5, f) inserts at index 2, which appends f.
    public void insertClamped(int location, FileEntry file) {
      super.add(Math.min(location, size()), file);
    }
  };
  /**
   * Incremented for each file addition and for each successful load in balanceOpenFiles; the value
   * is stored in the FileEntry generation. Starts at -1, so the first added file gets generation 0
   * and -1 in a blacklist means "never searched".
   */
  private int openGeneration;
  /**
   * Incremented only when a file is added; it becomes the entry's created generation, which is
   * compared against the all-files blacklist when closed files are searched.
   */
  private int latestGeneration;
  /**
   * Per-ApType LruCache mapping MacAddress to CachedAp; all AP types are filled in by the
   * constructor, so get never returns null.
   */
  private final Map apCaches;
  /**
   * Per-ApType blacklist of MAC addresses that were not found in the open files, each with the
   * openGeneration at which that search ran.
   */
  private final Map openApBlacklists;
  /**
   * Per-ApType blacklist for searches over all files, holding latestGeneration values.
   */
  private final Map allApBlacklists;
  /**
   * Per-ApType strategy that reads one MAC from a file and returns a Pair of the Hit and a
   * generation, or null when the MAC is absent.
   */
  private final Map apLookups;
  /**
   * Per-LookupType LruCache mapping CellIdentity to CachedCell.
   */
  private final Map cellCaches;
  private final Map cellBlacklists;
  /**
   * Per-ApType strategy that decides how a Hit is added to a HitCollection; ResultMap.addResult
   * uses it.
   */
  final Map apSinks;

  /**
   * A constant true, so every `!assertionsOff && ...` check is false and its AssertionError branch
   * never runs.
   */
  private static final boolean assertionsOff = true;

  /**
   * maxOpen is the number of files that balanceOpenFiles keeps loaded at the front of the list.
   */
  public LookupCache(WPSAuthentication auth, int maxOpen) {
    this.auth = auth;
    this.maxOpen = maxOpen;
    this.openGeneration = -1;
    this.latestGeneration = -1;

    final int apCacheMaxSize = WpsConfig.getApCacheMaxSize();
    final int apBlacMaxSize = WpsConfig.getMacBlacklistMaxSize();
    final int cellCacheMaxSize = WpsConfig.getCellCacheMaxSize();
    final int cellBlacMaxSize = WpsConfig.getCellBlacklistMaxSize();

    apCaches = new EnumMap(ApType.class);
    openApBlacklists = new EnumMap(ApType.class);
    allApBlacklists = new EnumMap(ApType.class);
    cellCaches = new EnumMap(LookupType.class);
    cellBlacklists = new EnumMap(LookupType.class);
    apLookups = new EnumMap(ApType.class);
    apSinks = new EnumMap(ApType.class);
    // Every enum value gets its own cache and blacklist, so later lookups by type can cast without
    // a null check.
    for (ApType type : EnumSet.allOf(ApType.class)) {
      apCaches.put(type, new LruCache(apCacheMaxSize));
      openApBlacklists.put(type, new OptionalIntValue(apBlacMaxSize));
      allApBlacklists.put(type, new OptionalIntValue(apBlacMaxSize));
    }
    for (LookupType type : EnumSet.allOf(LookupType.class)) {
      cellCaches.put(type, new LruCache(cellCacheMaxSize));
      cellBlacklists.put(type, new OptionalIntValue(cellBlacMaxSize));
    }
    apLookups.put(ApType.AP, new FileLookup() {
      public Pair lookup(LocationDatabase file, MacAddress mac) throws LookupException {
        Hit hit = file.findWifiHit(mac);
        // Plain and fallback Wi-Fi hits carry generation -1; the AP and USER_AP sinks ignore it.
        return hit == null ? null : Pair.of(hit, -1);
      }
    });
    apLookups.put(ApType.USER_AP, new FileLookup() {
      public Pair lookup(LocationDatabase file, MacAddress mac) throws LookupException {
        Hit fallback = file.findWifiFallback(mac);
        return fallback == null ? null : Pair.of(fallback, -1);
      }
    });
    // Venue lookups return the file's own Pair, so its second element is the generation that later
    // reaches addIndexedHit.
    apLookups.put(ApType.VENUE_AP, new FileLookup() {
      public Pair lookup(LocationDatabase file, MacAddress mac) throws LookupException {
        return file.getPosition(mac);
      }
    });
    // AP hits go in as primary hits, USER_AP hits as extra hits, and VENUE_AP hits as indexed hits
    // together with their generation.
    apSinks.put(ApType.AP, new ResultSink() {
      public void addTo(HitCollection result, Hit hit, int generation) {
        result.addHit(hit);
      }
    });
    apSinks.put(ApType.USER_AP, new ResultSink() {
      public void addTo(HitCollection result, Hit hit, int generation) {
        result.addExtraHit(hit);
      }
    });
    apSinks.put(ApType.VENUE_AP, new ResultSink() {
      public void addTo(HitCollection result, Hit position, int generation) {
        result.addIndexedHit(position, generation);
      }
    });
  }

  /**
   * Clamps to [0, fileCount()]. fileCount() is an allowed value because it means "append".
   */
  private int clampIndex(int index) {
    return MathUtil.clamp(index, 0, fileCount());
  }

  // Iterates over scanned APs, looking for the APs in the AP cache.
  // Returns the number of APs found and removes them from the search.
  private int searchApCache(ApSearchMap search, ResultMap result, Set types, List scan) {
    if (search.isEmpty()) {
      log.debug("no APs to search for");
      return 0;
    }
    if (log.isDebugEnabled()) {
      log.debug("searching for %d aps in cache", search.size());
    }
    // Counts APs that no type has resolved yet. A drop in this count after the loop shows that
    // some AP got a cache hit, which is the trigger for reordering.
    final int totalAps = search.countCompleteAps(types);
    int found = 0;
    // iterate over the AP map
    for (final Iterator it1 = search.entrySet().iterator(); it1.hasNext();) {
      final Map.Entry e1 = (Map.Entry) it1.next();
      final MacAddress mac = (MacAddress) e1.getKey();
      // loop over all needed types
      for (final Iterator it2 = ((Map) e1.getValue()).keySet().iterator(); it2.hasNext();) {
        final ApType type = (ApType) it2.next();
        final LruCache cache = (LruCache) apCaches.get(type);
        final CachedAp fileTypeResult = (CachedAp) cache.get(mac); // searching the cache
        if (fileTypeResult == null) {
          continue;
        }
        if (isDebugEnabled()) {
          log.debug("found %s in %s cache", mac, type);
        }
        // The generation cached with the AP is passed on, so a venue hit from the cache gets the
        // same index as when it was first found.
        result.addResult(type, fileTypeResult.file, fileTypeResult.result,
                         fileTypeResult.generation);
        it2.remove(); // removing the fileType - it has been found
        found++;
      }
      if (((Map)e1.getValue()).isEmpty()) {
        it1.remove(); // removing the mac address  - all its file types have been found
      }
    }
    // Cache hits change the hit counts per file, so files are re-ranked and the open set is
    // re-balanced only when something was found.
    if (search.countCompleteAps(types) < totalAps) {
      promoteFiles(result);
      balanceOpenFiles();
    }
    logSummary(result, scan);
    return found;
  }

  /**
   * Same flow as searchApCache, but keyed by cell only, because each cell cache belongs to one
   * LookupType.
   */
  private int searchCellCache(CellScanMap search, CellResultMap result, LookupType type,
    Collection reported) {

    if (search.isEmpty()) {
      log.debug("no cells to search for");
      return 0;
    }
    if (log.isDebugEnabled()) {
      log.debug("searching for " + search.size() + " cells in cache");
    }
    final int totalCells = search.size();
    final LruCache cache = (LruCache) cellCaches.get(type);
    int found = 0;
    for (final Iterator it = search.entrySet().iterator(); it.hasNext();) {
      final Map.Entry e = (Map.Entry) it.next();
      final CellIdentity cell = (CellIdentity) e.getKey();
      final CachedCell cachedResult = (CachedCell) cache.get(cell);
      if (cachedResult == null) {
        continue;
      }
      if (isDebugEnabled()) {
        log.debug("found " + cell + " in cache");
      }
      result.addCellResult(cachedResult.file, cachedResult.cell);
      it.remove();
      found++;
    }
    // A smaller map means at least one cell came from the cache, so the files are re-ranked and
    // the open set is rebalanced.
    if (search.size() < totalCells) {
      promoteFiles(result);
      balanceOpenFiles();
    }
    logSummary(result, reported);
    return found;
  }

  // Opens a closed file, searches it and closes it again; a file that can't be opened is dropped
  private int searchFileAndClose(FileEntry fileEntry, Iterator iterator, ApSearchMap search,
      ResultMap result, List errorFiles) {
    // Used only for closed files. The iterator must be positioned on fileEntry so that dropFile
    // can remove it from the list.
    final LocationDatabase file = fileEntry.getFile();
    try {
      file.load();
    }
    catch (IOException e) {
      if (log.isWarnEnabled()) {
        log.info("couldn't open " + file, e);
      }
      if (errorFiles != null) {
        errorFiles.add(file);
      }
      dropFile(fileEntry, iterator);
      return 0;
    }
    // true selects the created generation, which is compared with the all-files blacklist filled
    // by readApBlacklist(search, true).
    final int found = searchFile(fileEntry, iterator, search, result, true, errorFiles);
    file.clear();
    return found;
  }

  // Searches the given file for the APs that appear to be in it.
  private int searchFile(FileEntry fileEntry, Iterator iterator, ApSearchMap search,
      ResultMap result, boolean openedFile, List errorFiles) {
    final LocationDatabase file = fileEntry.getFile();
    // Open files are compared by the generation of their last load. Closed files are compared by
    // the generation at which they were added.
    final int fileGeneration = openedFile ? fileEntry.getCreatedGeneration() : fileEntry.getGeneration();
    int found = 0;
    Map foundStats = null; // map: ApType -> Integer
    if (log.isDebugEnabled()) {
      foundStats = new EnumMap(ApType.class);
    }
    APLOOP:
    for (final Iterator it1 = search.entrySet().iterator(); it1.hasNext();) {
      final Map.Entry e1 = (Map.Entry) it1.next();
      final MacAddress mac = (MacAddress) e1.getKey();
      try {
        for (final Iterator it2 = ((Map) e1.getValue()).entrySet().iterator(); it2.hasNext();) {
          final Map.Entry e2 = (Map.Entry) it2.next();
          final ApType type = (ApType) e2.getKey();
          final int prevGeneration = (Integer) e2.getValue();
          // The file is skipped for this MAC and type if it has not been reloaded or added since
          // the failed search. Example: blacklisted at generation 7 and file generation 5 means
          // skip; after a reload at 9 the file is searched again.
          if (prevGeneration >= fileGeneration) {
            continue;
          }
          final Pair lookup = ((FileLookup) apLookups.get(type)).lookup(file, mac);
          if (lookup == null) {
            continue;
          }
          if (isDebugEnabled()) {
            log.debug("found " + mac + " in " + type + " file");
          }
          final Hit result1 = (Hit) lookup.first;
          // The hit is cached before it is recorded, so the next scan containing this MAC is
          // answered by searchApCache.
          addAp(type, file, result1, (Integer)lookup.second);
          result.addResult(type, file, result1, (Integer) lookup.second);
          it2.remove(); // removing the fileType from the mac address's file types map
          found++;
          if (log.isDebugEnabled()) {
            final Integer prevFound = (Integer) foundStats.get(type); //incrementing the stats...
            foundStats.put(type, 1 + (prevFound == null ? 0 : prevFound));
          }
        }
      }
      catch (LookupException e) {
        // abort
        log.warn("couldn't read from file " + file, e);
        if (errorFiles != null) {
          errorFiles.add(file);
        }
        // On a read error the file is removed from the list through the caller's iterator and the
        // AP loop ends. Hits already taken from this file stay in result and in the caches,
        // because dropFile evicts them from the caches only.
        dropFile(fileEntry, iterator);
        break APLOOP;
      }
      // An AP leaves the search once all its types are resolved, so later files and the blacklist
      // step never see it.
      if (((Map) e1.getValue()).isEmpty()) {
        it1.remove(); // removing the AP from the AP search subset
      }
    }
    if (log.isDebugEnabled()) {
      for (Iterator it = foundStats.entrySet().iterator(); it.hasNext();) {
        final Map.Entry entry = (Map.Entry) it.next();
        log.debug("found " + entry.getValue() + " " + entry.getKey() + " in " + file);
      }
    }
    return found;
  }

  /**
   * Adds the point counts (the first element of each pair) of all ranked files.
   */
  private static int sumPoints(SortedResults sortedByPoints) {
    int points = 0;
    for (final Iterator it = sortedByPoints.iterator(); it.hasNext();) {
      points += ((Integer) ((Pair) it.next()).first).intValue();
    }
    return points;
  }
  //the following two functions are helpers for searchOpenFiles and searchClosedFiles; they select
  //the generation and the blacklist for either the opened or all files

  private int generationOf(boolean useLatest) {
    // true selects latestGeneration, used for the all-files search; false selects openGeneration,
    // used for the open-files search.
    return useLatest ? latestGeneration : openGeneration;
  }

  private OptionalIntValue blacklistFor(boolean useLatest, ApType type) {
    return (OptionalIntValue) (useLatest ? allApBlacklists : openApBlacklists).get(type);
  }


  // Returns the number of files searched and of hits found
  private Pair searchOpenFiles(ApSearchMap search, ResultMap result, List errorFiles,
      Set types, List scan) {

    // Searches only the loaded prefix of the list. It returns the number of files searched and the
    // number of hits as a Pair.
    if (search.isEmpty()) {
      log.debug("no aps left to search for in open files");
      return Pair.of(0, 0);
    }
    if (log.isDebugEnabled()) {
      log.debug("searching for " + search.countCompleteAps(types) + "/" + search.size() + "/"
          + scan.size() + " aps in open files");
    }
    // Fills each remaining MAC and type with its open-files blacklist generation before any file
    // is checked.
    readApBlacklist(search, false);
    final int apsLeft = search.countCompleteAps(types);
    int filesSearched = 0, found = 0;
    for (final Iterator it = files.iterator(); it.hasNext();) {
      final FileEntry fileEntry = (LookupCache.FileEntry) it.next();
      // Loaded files form a prefix of the list, so the first unloaded entry ends the open section.
      if (!fileEntry.getFile().isLoaded()) {
        break;
      }
      found += searchFile(fileEntry, it, search, result, false, errorFiles);
      filesSearched++;
    }
    // Files are reordered only if some AP got a hit. The open set is not rebalanced here;
    // searchClosedFiles or the next cache hit does that.
    if (search.countCompleteAps(types) < apsLeft) {
      promoteFiles(result);
    }
    // Whatever is still unresolved was absent from every open file, so it is blacklisted at the
    // current openGeneration.
    blacklistAps(search, false);
    logSummary(result, scan);
    return Pair.of(filesSearched, found);
  }

  /**
   * Returns null for a null observation. Otherwise it builds a copy with the same count, signal,
   * weight, quality and index, but reported for the UMTS cell.
   */
  private static Observation copyCellWith(Observation observation, UmtsCellIdentity umtsCell) {
    if (observation == null) {
      return null;
    }
    return new Observation(umtsCell, observation, observation.getCount(), observation.getSignal(),
        observation.getWeight(), observation.getQuality(), observation.getIndex());
  }
  /**
   * List of cell observations for one file; as a Countable its size counts as that file's points
   * in rankFiles.
   */
  public static class ResultList extends ArrayList implements Countable { }

  // Returns the number of files searched and of hits found
  private Pair searchCellsOpenFiles(LookupType lookupType, CellScanMap search, CellResultMap result,
      Collection errorFiles) {
    // Open files only: it walks the loaded prefix, skips cells blacklisted at or after each file's
    // generation, and caches and records each hit.
    int filesSearched = 0, found = 0;
    for (final Iterator it = files.iterator(); it.hasNext();) {
      final FileEntry fileEntry = (FileEntry) it.next();
      if (!fileEntry.getFile().isLoaded()) {
        break;
      }
      for (final Iterator it2 = search.entrySet().iterator(); it2.hasNext();) {
        final Map.Entry e = (Map.Entry) it2.next();
        final int prevGeneration = (Integer) e.getValue();
        if (prevGeneration >= fileEntry.getGeneration()) {
          continue;
        }
        try {
          final Observation loc =
            lookupCell(lookupType, fileEntry.getFile(), (CellIdentity) e.getKey());
          if (loc != null) {
            result.addCellResult(fileEntry.getFile(), loc);
            addCell(fileEntry.getFile(), loc, lookupType);
            it2.remove();
            found++;
          }
        }
        catch (LookupException ex) {
          log.warn("couldn't read from file " + fileEntry.getFile(), ex);
          if (errorFiles != null) {
            errorFiles.add(fileEntry.getFile());
          }
          // dropFile removes the current file through the outer iterator. The break leaves this
          // file's cell loop, and the outer loop goes on with the next file.
          dropFile(fileEntry, it);
          break;
        }
      }
      filesSearched++;
    }
    return Pair.of(filesSearched, found);
  }

  /**
   * Keeps the low 16 bits of the UMTS cell id. Example: 0x1234ABCD becomes 0xABCD, with the same
   * MCC, MNC and LAC.
   */
  private static GsmCellIdentity maskUmtsCell(UmtsCellIdentity umtsCell) {
    return GsmCellIdentity.create(umtsCell.getPlmn().getMcc(), umtsCell.getPlmn().getMnc(),
        umtsCell.getCid() & 0xFFFF, umtsCell.getLac());
  }

  /**
   * Invalid cells give null. GSM accepts EXACT only. LTE accepts EXACT and ADJACENT, where
   * ADJACENT uses a configured tolerance on the cell id. UMTS also accepts MASKED_UMTS. Any other
   * combination throws IllegalArgumentException.
   */
  private static Observation lookupCell(LookupType lookupType, LocationDatabase file,
      CellIdentity cell) throws LookupException {
    if (!cell.isValid()) {
      return null;
    }
    if (cell instanceof GsmCellIdentity) {
      if (lookupType != LookupType.EXACT) {
        throw new IllegalArgumentException("Lookup type must be EXACT for a GSM tower");
      }
      return file.findCellHit((GsmCellIdentity) cell);
    }
    if (cell instanceof LteCellIdentity) {
      final LteCellIdentity lteCell = (LteCellIdentity) cell;
      switch (lookupType) {
        case EXACT:
          return file.findBeaconHit(lteCell, 0);
        case ADJACENT:
          return file.findBeaconHit(lteCell, WpsConfig.getAdjacentLteCiTolerance());
        default:
          throw new IllegalArgumentException("Lookup type must be EXACT or ADJACENT for an LTE tower");
      }
    }
    if (!(cell instanceof UmtsCellIdentity)) {
      throw new IllegalArgumentException("Unknown cell type");
    }
    final UmtsCellIdentity umtsCell = (UmtsCellIdentity) cell;
    switch (lookupType) {
      case EXACT:
        return file.findTowerHit(umtsCell, 0);
      case ADJACENT:
        return file.findTowerHit(umtsCell, WpsConfig.getAdjacentUmtsCiTolerance());
      case MASKED_UMTS:
        // look the cell up as a GSM cell and report the result for the UMTS cell
        return copyCellWith(file.findCellHit(maskUmtsCell(umtsCell)), umtsCell);
      default:
        throw new IllegalArgumentException("Unknown lookupType");
    }
  }

  /**
   * Returns the readings whose cell is an instance of type, so only LTE or UMTS readings reach the
   * ADJACENT and masked searches.
   */
  private static Collection filterByClass(Collection readings, final Class type) {
    return CollectionUtils.toList(
        CollectionUtils.filtered(readings, new Filter() {
        public boolean accept(Object r) {
          return type.isInstance(((CellReading) r).getCell());
        }
      }));
  }

  /**
   * Logs the total points found and the leading file. sumPoints and bestPoints assume a non-empty
   * set, which the isEmpty branch guarantees.
   */
  private void logPoints(int total, SortedResults sortedByPoints) {
    if (sortedByPoints.isEmpty()) {
      log.debug("no points of " + total + " found");
    } else {
      log.debug("found " + sumPoints(sortedByPoints) + " points of total " + total + ", most points "
          + "(" + bestPoints(sortedByPoints) + ") found in "
          + bestFile(sortedByPoints));
    }
  }

  /**
   * Cached under the cell of the observation. For masked UMTS lookups that is the UMTS cell set by
   * copyCellWith, not the masked GSM cell.
   */
  private void addCell(LocationDatabase file, Observation loc, LookupType type) {
    final CellIdentity cell = loc.getCell();
    final LruCache cache = (LruCache) cellCaches.get(type);
    cache.put(cell, new CachedCell(file, loc));
    if (isDebugEnabled()) {
      log.debug("added " + loc + " to cache, remaining cache size is "
          + (cache.capacity() - cache.size()));
    }
  }

  /**
   * The key is the MAC taken from the hit itself. If the cache is full, LruCache decides which
   * entry goes.
   */
  private void addAp(ApType type, LocationDatabase file, Hit result, int generation) {
    if (!assertionsOff && file == null) {
      throw new AssertionError();
    }
    final MacAddress mac = result.getCell();
    final LruCache cache = (LruCache) apCaches.get(type);
    cache.put(mac, new CachedAp(file, result, generation));
    if (isDebugEnabled()) {
      log.debug("added " + mac + " to " + type + " cache, remaining cache size is "
          + (cache.capacity() - cache.size()));
    }
  }

  /**
   * For each remaining MAC and type, records the lookup in the blacklist and stores the returned
   * generation (-1 if never blacklisted) in the search map; searchFile compares it there.
   */
  private void readApBlacklist(ApSearchMap search, boolean acrossAllFiles) {
    final int newestGeneration = generationOf(acrossAllFiles);
    final String debug_range = isDebugEnabled() ? (acrossAllFiles ? "all" : "opened") : null;
    if (isDebugEnabled()) {
      log.debug("newest " + debug_range + " file generation is " + newestGeneration);
    }
    for (Iterator it = search.entrySet().iterator(); it.hasNext();) {
      final Map.Entry e1 = (Map.Entry) it.next();
      final MacAddress mac = (MacAddress) e1.getKey();
      for (final Iterator it2 = ((Map) e1.getValue()).entrySet().iterator(); it2.hasNext();) {
        final Map.Entry e2 = (Map.Entry) it2.next();
        final ApType type = (ApType) e2.getKey();
        final OptionalIntValue blacklist = blacklistFor(acrossAllFiles, type);
        final int prevGeneration = blacklist.recordLookup(mac);
        if (!assertionsOff && prevGeneration < -1) {
          throw new AssertionError();
        }
        if (!assertionsOff && prevGeneration > newestGeneration) {
          throw new AssertionError();
        }
        e2.setValue(prevGeneration);
        if (isDebugEnabled()) {
          if (prevGeneration == -1) {
            log.debug(mac + " not found in " + debug_range + " " + type + " blacklist");
          } else {
            log.debug("found " + mac + " in " + debug_range + " " + type + " blacklist with generation "
                    + prevGeneration);
          }
        }
      }
    }
  }

  /**
   * Order matters: the cache removes hits first, then blacklist generations are loaded, then the
   * open files are searched, and what is left is blacklisted. Closed files are never searched for
   * cells.
   */
  private void searchCells(LookupType lookupType, Collection reported, CellResultMap result,
                           Collection errorFiles) {
    final CellScanMap search = CellScanMap.fromScanned(reported);
    int found = searchCellCache(search, result, lookupType, reported);
    readCellBlacklist(search, lookupType);

    final Timestamp now = Timestamp.obtain();
    Pair looked = searchCellsOpenFiles(lookupType, search, result, errorFiles);
    logLookup("cell", reported.size(), found, ((Integer) looked.second).intValue(),
        ((Integer) looked.first).intValue(), 0, now);
    // Remaining cells were absent from every open file, so they are stamped with the current
    // openGeneration.
    blacklistCells(search, lookupType);
  }

  /**
   * Cell version of readApBlacklist. All cell searches use open files, so openGeneration is the
   * upper bound checked.
   */
  private void readCellBlacklist(CellScanMap search, LookupType lookupType) {
    final OptionalIntValue blacklist = (OptionalIntValue) cellBlacklists.get(lookupType);
    for (final Iterator it = search.entrySet().iterator(); it.hasNext(); ) {
      final Map.Entry e = (Map.Entry) it.next();
      final int prevGeneration = blacklist.recordLookup(e.getKey());
      if (!assertionsOff && prevGeneration < -1) {
        throw new AssertionError();
      }

      if (!assertionsOff && prevGeneration > openGeneration) {
        throw new AssertionError();
      }
      e.setValue(prevGeneration);
      if (isDebugEnabled()) {
        if (prevGeneration == -1) {
          log.debug(e.getKey() + " not found in blacklist");
        } else {
          log.debug("found " + e.getKey() + " in " + " blacklist with generation "
                + prevGeneration);
        }
      }
    }
  }

  /**
   * Records a diagnostics event with the counts and elapsed time only when diagnostics are on.
   * activeTiles and passiveTiles are the numbers of open and closed files searched.
   */
  private static void logLookup(String resultType, int reported, int cached, int found,
                                int activeTiles, int passiveTiles, Timestamp then) {
    if (Diagnostics.isEnabled()) {
      Diagnostics.record(EventBuilder.of("beaconLookup", EventBuilder.of("type", resultType),
          EventBuilder.of("total", reported), EventBuilder.of("cached", cached),
          EventBuilder.of("located", found),
          EventBuilder.of("activeTiles", activeTiles),
          EventBuilder.of("passiveTiles", passiveTiles),
          EventBuilder.of("elapsed", then.elapsed())));
    }
  }

  // Ranks files by the number of beacons/cells found in them, moves the file around the list
  private void promoteFiles(Map result) {
    final SortedResults newOrder = rankFiles(result);
    promote(newOrder);
  }

  /**
   * Ranking work is done only when debug logging is on, because its only use is the summary line.
   */
  private void logSummary(Map result, Collection reported) {
    if (log.isDebugEnabled()) {
      final SortedResults newOrder = rankFiles(result);
      logPoints(reported.size(), newOrder);
    }
  }

  /**
   * Returns true only if the entry actually moved. The clamped index is computed before removal,
   * and the list's clamped add absorbs the one-smaller size. Example: 3 files and target 5 give
   * index 3, then the entry is appended at 2.
   */
  private boolean moveFile(FileEntry fileEntry, int newIndex) {
    final LocationDatabase file = fileEntry.getFile();
    newIndex = clampIndex(newIndex);
    int oldIndex = files.indexOf(fileEntry);
    if (oldIndex == newIndex) {
      return false;
    }
    files.add(newIndex, files.remove(oldIndex));
    if (log.isDebugEnabled()) {
      log.debug("moved " + file + " to index " + newIndex);
    }
    return true;
  }

  /**
   * The set sorts in descending order, so its first pair holds the highest point count; an empty
   * set gives 0.
   */
  private static int bestPoints(SortedResults sortedByPoints) {
    return sortedByPoints.isEmpty() ? 0
      : ((Integer) ((ComparablePair) sortedByPoints.iterator().next()).first).intValue();
  }

  /**
   * Returns the entry paired with an iterator positioned just past it, so the caller can call
   * remove() on that iterator, or null if the file is not listed.
   */
  private Pair findFile(LocationDatabase file) {
    for (final Iterator it = files.iterator(); it.hasNext();) {
      final FileEntry fileEntry = (FileEntry) it.next();
      if (file.equals(fileEntry.getFile())) {
        return Pair.of(fileEntry, it);
      }
    }
    return null;
  }

  // Returns the number of files searched and of hits found
  private Pair searchClosedFiles(ApSearchMap search, ResultMap result, List errorFiles,
     Set types, List scan) {
    // Searches the files past the loaded prefix, loading each one in turn. It stops early once no
    // closed file could beat the best file found so far.
    if (search.isEmpty()) {
      log.debug("no aps left to search for in closed files");
      return Pair.of(0, 0);
    }
    // Only the first maxOpen files are kept open, so a list no longer than that has no closed
    // file.
    if (fileCount() <= maxOpen) {
      log.debug("no closed files to search");
      return Pair.of(0, 0);
    }
    if (log.isDebugEnabled()) {
      log.debug("searching for " + search.countCompleteAps(types) + "/" + search.size() + "/"
          + scan.size() + " aps in closed files");
    }
    // Uses the all-files blacklist and latestGeneration, because closed files are compared by
    // their created generation.
    readApBlacklist(search, true);

    // skipping the open files; if some files are open and some closed, the LRU opened file is closed
    final ListIterator closedItr = files.listIterator();
    int opened = 0;
    // Each call to next() consumes an entry, so after the loop the iterator has moved past the
    // first closed entry.
    while (closedItr.hasNext() && ((LookupCache.FileEntry) closedItr.next()).getFile().isLoaded()) {
      opened++;
    }
    final boolean debug = log.isDebugEnabled();
    // The open file nearest the closed section is unloaded first. balanceOpenFiles reloads it at
    // the end if it is still in the open window, which gives it a new generation.
    if (opened > 0 && opened < files.size()) {
      final LocationDatabase lruFile = ((FileEntry) files.get(opened - 1)).getFile();
      if (debug) {
        log.debug("closing the LRU open file " + lruFile + " before the deep search");
      }
      lruFile.clear();
    }
    // Steps back onto the first closed entry that the counting loop consumed.
    if (opened < files.size()) {
      closedItr.previous();
    }
    int filesSearched = 0, found = 0;
    FILELOOP:
    while (closedItr.hasNext()) {
      final FileEntry fileEntry = (LookupCache.FileEntry) closedItr.next();
      if (!assertionsOff && fileEntry.getFile().isLoaded()) {
        throw new AssertionError();
      }
      final SortedResults sortedByPoints = rankFiles(result);
      final int totalPoints = bestPoints(sortedByPoints);
      // Searches the next file only while more untouched APs remain than the best file's hit
      // count. Example: the best file has 5 hits and 3 APs are untouched, so the search stops.
      if (search.countCompleteAps(types) > totalPoints) {
        found += searchFileAndClose(fileEntry, closedItr, search, result, errorFiles);
        filesSearched++;
      } else {
        if (debug) {
          log.debug("majority of aps (" + totalPoints + ", " + search.countCompleteAps(types)
              + " left) was already found in "
              + bestFile(sortedByPoints) + ", stopping");
        }
        // Stepping back keeps hasNext() true, so an early stop never blacklists the APs that were
        // not searched.
        closedItr.previous();
        break FILELOOP;
      }
    }
    if (!closedItr.hasNext()) {
      // only if we were unable to break, blacklist the APs
      blacklistAps(search, true);
    }
    // Rebalancing after promotion loads the new top files and closes the rest, including any
    // reordered past the window.
    promoteFiles(result);
    balanceOpenFiles();
    logSummary(result, scan);
    return Pair.of(filesSearched, found);
  }

  /**
   * Pairs each file's result count with its list entry. Files already dropped from the list are
   * left out. The TreeSet merges pairs that compare equal.
   */
  private SortedResults rankFiles(Map result) {
    final SortedResults sortedByPoints = new SortedResults();
    for (final Iterator it2 = result.entrySet().iterator(); it2.hasNext();) {
      final Map.Entry e = (Map.Entry) it2.next();
      final Countable sink = (Countable) e.getValue();
      final int points = sink.size();
      final Object file = e.getKey();
      // Each file still in the list with results is ranked by its result count and paired with
      // its list entry.
      final Pair fileEntry = findFile((LocationDatabase) file);
      if (fileEntry == null) {
        continue;
      }
      sortedByPoints.add(ComparablePair.of(points,
          (Comparable) fileEntry.first));
    }
    return sortedByPoints;
  }

  /**
   * Stamps every MAC and type still unresolved with the newest generation for the chosen range.
   * Logging happens only when the stamp changes.
   */
  private void blacklistAps(ApSearchMap search, boolean acrossAllFiles) {
    final int newestGeneration = generationOf(acrossAllFiles);
    final String debugRange = isDebugEnabled() ? (acrossAllFiles ? "all" : "opened") : null;
    for (Iterator it = search.entrySet().iterator(); it.hasNext();) {
      final Map.Entry e1 = (Map.Entry) it.next();
      final MacAddress mac = (MacAddress) e1.getKey();
      for (final Iterator it2 = ((Map) e1.getValue()).entrySet().iterator(); it2.hasNext();) {
        final Map.Entry e2 = (Map.Entry) it2.next();
        final ApType type = (ApType) e2.getKey();
        final OptionalIntValue blacklist = blacklistFor(acrossAllFiles, type);
        Integer prevGeneration = (Integer) blacklist.put(mac, Integer.valueOf(newestGeneration));
        if (isDebugEnabled()) {
          if (prevGeneration == null || prevGeneration.intValue() != newestGeneration) {
            log.debug("blacklisting " + mac + " at " + debugRange + " " + type
                + " generation " + newestGeneration);
          }
        }
      }
    }
  }

  /**
   * Every cell still in the search map is stamped with openGeneration, because cell searches cover
   * open files only.
   */
  private void blacklistCells(CellScanMap search, LookupType lookupType) {
    final OptionalIntValue blac = (OptionalIntValue) cellBlacklists.get(lookupType);
    for (final Iterator it = search.entrySet().iterator(); it.hasNext();) {
      final Map.Entry entry = (Map.Entry) it.next();
      blac.put(entry.getKey(), Integer.valueOf(openGeneration));
      if (isDebugEnabled()) {
        log.debug("blacklisting " + entry.getKey() + " at generation "
              + openGeneration);
      }
    }
  }

  /**
   * Returns the file of the highest-ranked pair, or null when nothing was ranked.
   */
  private static LocationDatabase bestFile(SortedResults sortedByPoints) {
    return sortedByPoints.isEmpty() ? null :
      ((LookupCache.FileEntry) ((ComparablePair) sortedByPoints.iterator()
                                                               .next()).second).getFile();
  }


  /**
   * Makes the first maxOpen entries loaded and the rest cleared. Files that fail to load are moved
   * to the end, and later files are opened in their place. Returns false if any file failed.
   */
  private boolean balanceOpenFiles() {
    final List errorFiles = new ArrayList();
    int fileNumber = files.size();
    int opened = 0;
    // Walks backwards, and fileNumber is the 1-based position of the entry just returned by
    // previous(), so positions 1..maxOpen are opened.
    for (ListIterator it = files.listIterator(files.size()); fileNumber > 0 && it.hasPrevious();
         fileNumber--) {
      if (!assertionsOff && opened > maxOpen) {
        throw new AssertionError();
      }
      if (!assertionsOff && opened > files.size()) {
        throw new AssertionError();
      }
      final FileEntry fileEntry = (LookupCache.FileEntry) it.previous();
      final LocationDatabase file = fileEntry.getFile();
      if (fileNumber <= maxOpen) {
        opened++;
        if (!file.isLoaded()) {
          if (log.isDebugEnabled()) {
            log.debug("opening " + file);
          }
          try {
            file.load();
            // Each successful load gets a new openGeneration, so blacklist entries older than this
            // load no longer skip the file.
            fileEntry.setGeneration(++openGeneration);
            if (log.isDebugEnabled()) {
              log.debug("opened " + file + " at generation " + openGeneration + "/"
                  + latestGeneration);
            }
          }
          catch (IOException e) {
            if (log.isWarnEnabled()) {
              log.info("couldn't open file " + file, e);
            }
            // A failed file leaves the list for now, and opened is decremented so the second loop
            // can fill its slot.
            it.remove();
            errorFiles.add(fileEntry);
            opened--;
          }
        }
      } else if (file.isLoaded()) {
        if (log.isDebugEnabled()) {
          log.debug("closing " + file);
        }
        file.clear();
      }
    }
    // Open further files in place of the ones that failed to open
    for (final Iterator it = files.listIterator(opened); it.hasNext() && opened < maxOpen;) {
      // Starts right after the open prefix. Example: maxOpen 2 and list A,B,C,D where B fails: the
      // first loop opens A only, this loop opens C, and the list ends as A,C,D,B.
      final FileEntry fileEntry_1 = (LookupCache.FileEntry) it.next();
      final LocationDatabase file = fileEntry_1.getFile();
      if (!assertionsOff && file.isLoaded()) {
        throw new AssertionError();
      }
      try {
        file.load();
        fileEntry_1.setGeneration(++openGeneration);
        opened++;
      }
      catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.info("couldn't open file " + file, e);
        }
        it.remove();
        errorFiles.add(fileEntry_1);
      }
    }
    // Broken files go back at the tail, unloaded, so they stay listed but outside the open window.
    files.addAll(errorFiles);
    final int numBroken = errorFiles.size();
    if(log.isWarnEnabled() && numBroken > 0) {
      log.warn(numBroken + " broken files found");
    }

    if (log.isDebugEnabled()) {
      log.debug("now " + opened + " of " + fileCount() + " opened (" + maxOpen
          + " max)");
    }
    return numBroken == 0;
  }

  /**
   * Rebalances the list. If any file failed to load, the given file is dropped and false is
   * returned. findFile must find it for the drop to work.
   */
  private boolean validateFile (LocationDatabase file) {
    if (!balanceOpenFiles()) {
      if (log.isErrorEnabled()) {
        log.error(file + " appears to be broken, removing...");
      }
      final Pair fileEntryWithIterator = findFile(file);
      if (!assertionsOff && fileEntryWithIterator == null) {
        throw new AssertionError();
      }
      dropFile((FileEntry) fileEntryWithIterator.first, (Iterator) fileEntryWithIterator.second);
      return false;
    }
    if (log.isDebugEnabled() && !file.isLoaded()) {
      log.debug(file + " kept closed");
    }
    return true;
  }

  /**
   * Removes every cached AP and cell hit that points to this file, so that cache answers never
   * refer to a dropped file.
   */
  private void evictFile(LocationDatabase file) {

    for (final Iterator it = apCaches.values().iterator(); it.hasNext(); ) {
      final LruCache cache = (LruCache) it.next();
      for (final Iterator it2 = cache.iterator(); it2.hasNext();) {
        final CachedAp cachedAp = (CachedAp) ((Map.Entry) it2.next()).getValue();
        if (file.equals(cachedAp.file)) {
          it2.remove();
        }
      }
    }
    for (final Iterator it = cellCaches.values().iterator(); it.hasNext(); ) {
      final LruCache cache = (LruCache) it.next();
      for (final Iterator it2 = cache.iterator(); it2.hasNext();) {
        final CachedCell cachedCell = (CachedCell) ((Map.Entry) it2.next()).getValue();
        if (file.equals(cachedCell.file)) {
          it2.remove();
        }
      }
    }
  }

  /**
   * Moves each ranked file to its rank index, best first. Example: with ranks F3(9), F1(4), F3
   * ends at index 0 and F1 at index 1.
   */
  private void promote(SortedResults sortedFiles) {
    int rank = 0;
    final boolean debug = log.isDebugEnabled();
    for (final Iterator it = sortedFiles.iterator(); it.hasNext(); rank++) {
      final Pair pointsWithFile = (Pair) it.next();
      final FileEntry file = (LookupCache.FileEntry) pointsWithFile.second;
      if (debug) {
        log.debug("promoting " + file.getFile() + " (" + pointsWithFile.first + " points found)");
      }
      files.remove(file);
      files.add(rank, file);
    }
  }

  /**
   * Internal tracing needs both the Tunables.logInternal switch and debug logging.
   */
  private boolean isDebugEnabled() {
    return Tunables.logInternal && log.isDebugEnabled();
  }

  /**
   * Counts every listed file, open or closed.
   */
  public int fileCount() {
    return files.size();
  }

  /**
   * Inserts a new file at the clamped index. Both counters are advanced and stored in the new
   * entry. Returns null if validation dropped the file.
   */
  public LocationDatabase addFile(int location, String path) {
    if (log.isDebugEnabled()) {
      log.debug("adding file " + path + " at index " + location);
    }
    final LocationDatabase file = LocationDatabase.create(auth.getRealm(), path);
    // The entry starts with the new openGeneration as its generation and the new latestGeneration
    // as its created generation.
    FileEntry fileEntry = new FileEntry(file, ++openGeneration, ++latestGeneration);
    files.add(clampIndex(location), fileEntry);
    if (!validateFile(file)) {
      return null;
    }
    if (log.isDebugEnabled()) {
      log.debug("added " + file + " at generation " + openGeneration + "/"
          + latestGeneration);
    }
    return file;
  }

  /**
   * Tries EXACT on all cells first. Only if that finds nothing are wider lookups tried, on LTE and
   * UMTS cells only. Filtering avoids the IllegalArgumentException that lookupCell throws for GSM
   * cells with ADJACENT.
   */
  public Map<LocationDatabase, ResultList> lookupCells(final Collection reportedCells,
      Collection errorFiles) {
    final CellResultMap out = new CellResultMap();
    searchCells(LookupType.EXACT, reportedCells, out, errorFiles);
    if (out.isEmpty()) {
      final Collection umts = filterByClass(reportedCells, UmtsCellIdentity.class);
      final Collection lte = filterByClass(reportedCells, LteCellIdentity.class);
      if (!lte.isEmpty()) {
        searchCells(LookupType.ADJACENT, lte, out, errorFiles);
      }
      if (!umts.isEmpty()) {
        searchCells(LookupType.ADJACENT, umts, out, errorFiles);

        // Masked lookup runs only if the ADJACENT searches also found nothing.
        if (out.isEmpty()) {
          searchCells(LookupType.MASKED_UMTS, umts, out, errorFiles);
        }
      }
    }
    // Files with cell hits move to the front. This path does not rebalance the open set.
    promoteFiles(out);
    logSummary(out, reportedCells);
    return out;
  }

  /**
   * Returns the hits grouped by file. With openOnly the closed files are skipped. An empty list or
   * an empty type set returns an empty map at once.
   */
  public Map<LocationDatabase, HitCollection> lookupAps(List scanned, List errorFiles,
      boolean openOnly, Set types) {
    final ResultMap result = new ResultMap();

    if (hasNoFiles()) {
      log.debug("no files to search in");
      return result;
    }
    else if (types.isEmpty()) {
      log.warn("no AP types specified to search for");
      return result;
    }

    final Timestamp now = Timestamp.obtain();
    // Each scanned MAC maps to its own map of requested types, each set to -1 (never blacklisted).
    // Duplicate MACs in the scan merge into one entry.
    final ApSearchMap search = ApSearchMap.fromScan(scanned, types);
    final int cached = searchApCache(search, result, types, scanned);
    Pair openFilesPair, closedFilesPair;
    openFilesPair = searchOpenFiles(search, result, errorFiles, types, scanned);
    if (openOnly) {
      closedFilesPair = Pair.of(0, 0);
    } else {
      closedFilesPair = searchClosedFiles(search, result, errorFiles, types, scanned);
    }
    // Hit totals combine open and closed searches; files searched are reported as active for open
    // and passive for closed.
    logLookup("ap", scanned.size(), cached,
      ((Integer) openFilesPair.second).intValue() + ((Integer) closedFilesPair.second).intValue(),
      ((Integer) openFilesPair.first).intValue(), ((Integer) closedFilesPair.first).intValue(), now);
    return result;
  }

  /**
   * Throws IllegalArgumentException on null and only logs if the file is not listed. Otherwise it
   * evicts, clears and unlists the file, then rebalances.
   */
  public void removeFile(LocationDatabase file) {
    if (file == null) {
      throw new IllegalArgumentException("Can't remove a null file");
    }
    final Pair fileEntryWithIterator = findFile(file);
    if (fileEntryWithIterator == null) {
      if (log.isWarnEnabled()) {
        log.warn("couldn't remove " + file + " (not found)");
      }
      return;
    }
    dropFile((FileEntry) fileEntryWithIterator.first, (Iterator) fileEntryWithIterator.second);
    balanceOpenFiles();
  }

  /**
   * Path i is inserted at index i, so the added files keep their given order at the front. Each
   * path that fails validation is added to errorFiles.
   */
  public void addFiles(List files, List errorFiles) {
    int i = 0;
    for (Iterator it = files.iterator(); it.hasNext(); i++) {
      final String path = (String) it.next();
      if (addFile(i, path) != null) {
        continue;
      }
      errorFiles.add(path);
    }
  }

  /**
   * Returns false if the file is not listed. Returns true if it was already at that index or if
   * rebalancing after the move found no broken file.
   */
  public boolean promoteFile(int index, LocationDatabase file) {
    final Pair fileEntryWithIterator = findFile(file);
    if (fileEntryWithIterator == null) {
      if (log.isErrorEnabled()) {
        log.error("couldn't promote " + file + " (not found)");
      }
      return false;
    }
    return !moveFile((FileEntry) fileEntryWithIterator.first, index) || validateFile(file);
  }

  /**
   * True when the list holds no file entries.
   */
  public boolean hasNoFiles() {
    return files.isEmpty();
  }


  /**
   * iterator must have just returned fileEntry. Cache entries are evicted and the file is cleared
   * before the entry leaves the list.
   */
  private void dropFile(FileEntry fileEntry, Iterator iterator) {
    if (log.isDebugEnabled()) {
      log.debug("removing " + fileEntry.getFile());
    }
    final LocationDatabase file = fileEntry.getFile();
    evictFile(file);
    file.clear();
    iterator.remove();
  }

  /**
   * Non-static so that it can reach apSinks. A file gets its HitCollection on its first hit, and
   * the sink for the hit's type decides how the hit is stored.
   */
  class ResultMap extends HashMap<LocationDatabase, HitCollection> {
    void addResult(ApType type, LocationDatabase file, Hit result, int generation) {
      HitCollection previous = get(file);
      if (previous == null) {
        put(file, previous = new HitCollection());
      }
      final ResultSink sink = (ResultSink) apSinks.get(type);
      sink.addTo(previous, result, generation);
    }
  }

  interface ResultSink {
    void addTo(HitCollection result, Hit loc, int generation);
  }

  /**
   * The comparator swaps its arguments, so the set iterates from the most points to the fewest.
   */
  static final class SortedResults extends TreeSet {
    SortedResults() {
      super(new Comparator() {
          public int compare(Object o1, Object o2) {
            return ((ComparablePair) o2).compareWith((ComparablePair) o1);
          }
        });
    }
  }

  /**
   * Ordered by identity hash code, used only to break ties between equal point counts in
   * SortedResults.
   */
  static class FileEntry implements Comparable /* <FileEntry> */ {
    public int compareHash(@NotNull final FileEntry other) {
      return hashCode() < other.hashCode() ? -1 : (hashCode() > other.hashCode() ? 1 : 0);
    }

    private final LocationDatabase file;
    /**
     * The openGeneration of the file's last load; balanceOpenFiles sets it each time it loads the
     * file.
     */
    private int generation;
    /**
     * The latestGeneration at which the file was added; searches of closed files compare against
     * it.
     */
    private final int createdGeneration;

    FileEntry(LocationDatabase file, int generation, int createdGeneration) {
      this.file = file;
      this.generation = generation;
      this.createdGeneration = createdGeneration;
    }

    LocationDatabase getFile() {
      return file;
    }

    void setGeneration(int generation) {
      this.generation = generation;
    }

    int getGeneration() {
      return generation;
    }

    int getCreatedGeneration() {
      return createdGeneration;
    }

    public int compareTo(@NotNull final Object o) {
      return compareHash((FileEntry)o);
    }
  }

  /**
   * Cached AP hit: the file it came from, so evictFile can find it, and the generation passed back
   * to the result sink.
   */
  static class CachedAp {
    final LocationDatabase file;
    final Hit result;
    final int generation;

    CachedAp(LocationDatabase file, Hit result, int generation) {
      this.file = file;
      this.result = result;
      this.generation = generation;
    }
  }

  /**
   * Implementations may throw LookupException, which makes the searching code drop the file.
   */
  interface FileLookup {
    Pair lookup (LocationDatabase file, MacAddress mac) throws LookupException;
  }

  /**
   * Cached cell observation together with its source file, for eviction and for grouping results.
   */
  static class CachedCell {
    final LocationDatabase file;
    final Observation cell;
    CachedCell(LocationDatabase file, Observation cell) {
      this.file = file;
      this.cell = cell;
    }
  }

  public enum ApType {AP, USER_AP, VENUE_AP}
  /**
   * EXACT matches the cell id only. ADJACENT allows a configured cell-id tolerance for LTE and
   * UMTS. MASKED_UMTS looks up a UMTS cell as a GSM cell.
   */
  public enum LookupType {EXACT, ADJACENT, MASKED_UMTS }
  /**
   * Maps each MacAddress to a map from ApType to the blacklist generation; searches remove
   * resolved types and empty MACs.
   */
  static class ApSearchMap extends HashMap {
    private ApSearchMap() { }

    /**
     * Counts MACs whose type map still holds every requested type, that is, with nothing resolved.
     * Example: types {AP, VENUE_AP}, one MAC with both and one with VENUE_AP only gives 1.
     */
    int countCompleteAps(Set types) {
      int i = 0;
      for (Iterator it = values().iterator(); it.hasNext();) {
        final Map fileTypes = (Map) it.next();
        if (!assertionsOff && fileTypes.size() > types.size()) {
          throw new AssertionError();
        }
        if (fileTypes.size() >= types.size()) {
          i++;
        }
      }
      return i;
    }
    static ApSearchMap fromScan(List scan, Set types) {
      final ApSearchMap result = new ApSearchMap();
      if (types.isEmpty()) {
        return result;
      }
      // Template map that is copied for each MAC, so later removals on one AP do not affect the
      // others.
      Map box = new EnumMap(ApType.class);
      for (Iterator it = types.iterator(); it.hasNext();) {
        final ApType type = (ApType) it.next();
        box.put(type, -1);
      }
      for (Iterator it = scan.iterator(); it.hasNext();) {
        result.put(((AccessPointRecord) it.next()).getCell(), new EnumMap(box));
      }
      return result;
    }
  }

  /**
   * Groups cell observations by the file they came from, creating each file's list on first use.
   */
  static class CellResultMap extends HashMap<LocationDatabase, ResultList> {
    public void addCellResult(LocationDatabase file, Observation loc) {
      ResultList coll = get(file);
      if (coll == null) {
        put(file, coll = new ResultList());
      }
      coll.add(loc);
    }
  }

  /**
   * Maps each scanned CellIdentity to its blacklist generation. -1 means never blacklisted, and
   * duplicate cells merge into one key.
   */
  static class CellScanMap extends HashMap {
    private CellScanMap() {}

    static CellScanMap fromScanned(Collection scanned) {
      CellScanMap result = new CellScanMap();
      for (Iterator it = scanned.iterator(); it.hasNext(); ) {
        result.put(((CellReading) it.next()).getCell(), -1);
      }
      return result;
    }
  }

}
