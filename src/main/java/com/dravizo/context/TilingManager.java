package com.dravizo.context;

import com.google.common.geometry.S2LatLng;
import com.google.common.geometry.S2LatLngRect;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.network.NetworkSession;
import com.fenbetia.spi.network.NetworkSessionListener;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.AccessPointRecord;
import com.fenbetia.util.ListMultiMap;
import com.fenbetia.util.Pair;
import com.fenbetia.util.TileUtils;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives tile and campaign downloads for the current location. No campaign is started while a
 * campaign or geofence call is active. Geofence groups are sent one at a time. Each response
 * handler stops the network session once nothing is in flight.
 */
class TilingManager implements NetworkSessionListener {
  final Logger           log       = Logger.getLogger(TilingManager.class);
  // assertion checks are disabled in this build
  private static final boolean assertionsOff = true;

  final TilingListener2     listener;
  final FenceStore          context;
  private final RequestSender            requestSender = new RequestSender();
  private final NetworkSession           networkTimer;
  /**
   * Key of the tile the search area is centered on. It is null until the first location after
   * startTiling.
   */
  private Long                  lastTileCenter;
  private DemographicsRequest   campaignCall;
  private DemographicsRequest   geofenceCall;
  private int                   tileFetchThreshold;
  private boolean               running       = false;
  private Timestamp             lastHistoryUpload;
  private Timestamp             configChangedAt;
  private Timestamp             blackoutStart;
  /**
   * Set when a campaign is requested. refreshTiles clears it so that a response to an earlier
   * request does not fill the download list.
   */
  private boolean               tileRequested = false;
  /**
   * Fence sets built by the last refreshConfig. A full config upload reuses them instead of
   * rebuilding.
   */
  private Map                   pendingConfig;

  // pending tile download list
  private List                  pendingTiles;

  // list of tiles (originally) requested in a campaign
  private List                  requestedTiles;

  /**
   * Tile IDs and versions from checkNeededTiles. They are marked as geofences arrive and read by
   * measureTiles.
   */
  private Map                   tileRequests;

  private final LocationFix     centerLocation = new LocationFix();
  /**
   * Latest location waiting for a campaign. It is set while a request is active and consumed by
   * postPendingLocation.
   */
  private LocationFix           pendingLocation = null;

  private boolean               suspended;
  private Integer               historyThresholdOverride;
  private Integer               minUploadIntervalOverride;

  /**
   * Active venue calls keyed by their handler, so cancelRequests can reach them. Each handler
   * removes itself on result.
   */
  final Map                     venueRequests = new HashMap();

  TilingManager(TilingListener2 listener, FenceStore context) {
    this.listener = listener;
    this.context = context;
    this.networkTimer = new NetworkSession(context.holder, this, "accelerator.Tiling");
    
    this.updateTileFetchThreshold();
    
    resetDownloadLists();
  }

  /**
   * Threshold plus a margin percent. For example, 1000 with a margin of 10 gives 1000 +
   * 10*1000/100 = 1100. Multiplying before dividing keeps small margins from truncating to zero.
   */
  private int computeHistoryLimit() {
    int threshold = historyThresholdOverride == null ? ConfigDefaults
        .getHistoryTimeThreshold(this.context.settings
            .getConfig()) : historyThresholdOverride.intValue();
    
          return threshold + TilingDefaults.historyMarginPercent * threshold / 100;
  }

  /**
   * An override set through setMinUploadIntervalOverride wins over the config value.
   */
  private int getHistoryMinInterval() {
    return (int) (this.minUploadIntervalOverride == null ? ConfigDefaults
        .getHistoryMinUploadInterval(this.context.settings
            .getConfig()) : this.minUploadIntervalOverride.intValue());
  }

  /**
   * Re-drawn from base and delta on each config refresh. It is compared with seconds since the
   * oldest main tile refresh and passed to addCampaigns.
   */
  private void updateTileFetchThreshold() {
    this.tileFetchThreshold = ContextUtils.randomJitter(ConfigDefaults.getTileFetchThresholdBase(this.context.settings.getConfig())
        , ConfigDefaults.getTileFetchThresholdDelta(this.context.settings.getConfig()));
    if (this.log.isDebugEnabled()) {
      this.log.debug("tile fetch threshold updated to: %s",
          DurationFormatter.formatSeconds(Integer.valueOf(this.tileFetchThreshold)));
    }
  }

   /**
    * Returns (config map, fence sets). Mode "none" sends neither. "full" with an upload due sends
    * the config map and all venues' fence sets. Otherwise only fence sets for venues named in the
    * history events are sent, with no config map.
    */
   private Pair buildCampaignParams(Collection events) {
    String configMode = ConfigDefaults.getConfigLogMode(this.context.settings.getConfig());
    String configMap = null;
    Map newConfig;
    if ("none".equals(configMode)) {
      newConfig = null;
    } else if ("full".equals(configMode) && configNeedsUpload()) {
      configMap = SettingsBuilder.buildConfigMap(this.context.settings); 
      newConfig = this.pendingConfig != null ? this.pendingConfig
          : SettingsBuilder.buildFenceSets(this.context.database.fetchAllVenueData()
              , this.context.settings);
    } else {
      newConfig = SettingsBuilder.buildFenceSets(this.context.database.fetchVenuesByCampaigns(collectIds(events))
          , this.context.settings);
    } 
    return Pair.of(configMap, newConfig);
  }

  /**
   * Groups response tiles by tileID. Each value is a list, so one key may hold several domain
   * tiles.
   */
  private static Map indexByTile(CampaignResponse response) {
    ListMultiMap multiMap = new ListMultiMap();
    for (TileInfo tile : (Set<TileInfo>)response.tiles) {
      multiMap.addValue(tile.tileID, tile);
    }
    return (Map)multiMap;
  }

  /**
   * Returns early for the same tile so the listener is not told about an unchanged search area.
   */
  private void updateCenter(long tile) {
    if (this.lastTileCenter != null && this.lastTileCenter.equals(tile)) {
      this.log.debug("center doesn't need update since tile is the same");
      return;
    }
    this.lastTileCenter = Long.valueOf(tile);
    Location location = TileUtils.tileBounds(tile, 2);
    this.centerLocation
        .setLatitude(location.getLatitude() + 0.03125D);
    this.centerLocation
        .setLongitude(location.getLongitude() + 0.03125D);
    updateSearchRect();
  }

  /**
   * Splits requested keys into groups to download and keys the response has nothing for. If
   * checkNeededTiles fails, tiling is suspended and the previous lists stay in place.
   */
  private void fillDownloadList(CampaignResponse response, List tiles) {
    this.log.debug("filling download list");
    Map responseTiles = indexByTile(response);
    
    List tilesToDownload = new ArrayList(tiles.size());
    List emptyKeys = new LinkedList();
    for (String tileKey : (List<String>)tiles) {
      Collection<TileInfo> domainTiles = (Collection<TileInfo>)responseTiles.get(tileKey);
      if (domainTiles != null && domainTiles.size() > 0) {
        tilesToDownload.add(domainTiles);
      } else {
        emptyKeys.add(tileKey);
      } 
    }
    
    if (this.log.isDebugEnabled()) {
      this.log.debug("empty tiles: " + emptyKeys);
    }
    // The database is touched only when some keys came back empty.
    boolean needUpdate = emptyKeys.size() > 0 && this.context.database
        .clearEmptyTiles(emptyKeys);
    
    Map tileIDsAndVersions = new HashMap();
    boolean isUserDataExists = this.context.database.checkNeededTiles(tilesToDownload, response.campaigns
        , tileIDsAndVersions);
    
    if (!isUserDataExists) {
       suspendTiling();
       return;
    }
    if (this.log.isDebugEnabled()) {
      this.log.debug("tiles to download: " + tilesToDownload);
    }
    this.pendingTiles = tilesToDownload;
    this.requestedTiles = trimTiles(tiles);
    this.tileRequests = tileIDsAndVersions;
    // The store changed and nothing is left to download, so idle is reported now rather than after
    // a geofence response.
    if (needUpdate && this.pendingTiles.size() <= 0) {
      this.listener.onIdle();
    }
    this.listener.onTileListUpdated(flattenTiles(this.pendingTiles));
  }

  /**
   * Null tiles means a history and config only request, sent with radius 0 and no center.
   */
  private void postCampaign(List tiles) {
    DemographicsRequest call;
    double radius;
    if (tiles != null) {
      this.log.debug("posting CampaignRQ (when tile needed)");
      double mainPart = Math.sqrt(2.0D) * 3475.8232053467073D;
      int neighbors = ConfigDefaults.getTileMainGroupDepth()
          + ConfigDefaults.getTileExtraNeighborDepth() - 1;
      radius = mainPart * ContextUtils.oddValue(neighbors) + 1.0D;
    } else {
      this.log.debug("posting CampaignRQ (for history and config only)");
      radius = 0.0D;
    } 
    Collection selectedFences = this.context.database
        .fetchMonitoredCampaigns();
    // Null means the fence query failed. Nothing is sent and the history timer is left unchanged.
    if (selectedFences == null) {
      suspendTiling();
      return;
    } 
    // Stamped before sending, so isHistoryDue's minimum interval counts from this attempt even if
    // the request fails.
    this.lastHistoryUpload = Timestamp.obtain();
    
    FenceCollections historyCollections = fetchHistory();
    // These counts travel to the handler so that a success clears only the entries sent here, not
    // ones recorded meanwhile.
    int historyDetailsSize = historyCollections.historyEntries.size();
    int historyEntriesSize = historyCollections.fenceHistory.size();
    this.log.debug("sending CampaignRQ");
    
    if (Diagnostics.isEnabled()) {
      Diagnostics.record(FenceMessages.campaignRequest(tiles,radius,historyDetailsSize,historyEntriesSize));
    }

    Pair configAndSets = buildCampaignParams(historyCollections.fenceHistory);
    byte[] requestBytes = this.context.codec
        .encodeLocationRequest(this.context.settings.getKey(),
            this.context.userIdManager.buildIdentity(),
            (tiles != null) ? this.centerLocation : null, radius,
                selectedFences, historyCollections.historyEntries,
                historyCollections.fenceHistory, (String)configAndSets.first,
                (Map)configAndSets.second, configParamsVersion());
    
    call = this.requestSender.postAsync(requestBytes, "campaign", true,
        this.context.codec.getVersion(),
        new CampaignResponseHandler(this, tiles, historyDetailsSize, historyEntriesSize));
    this.campaignCall = call;
  }

  /**
   * Handles one geofence group. A failed status still moves on to the next group; a parse failure
   * returns without requesting one.
   */
  synchronized void handleGeofenceResponse(byte[] body, int result) {
    if (!assertionsOff && !this.running) {
      throw new AssertionError();
    }
    this.log.debug("handling GeofenceRS");
    if (result != 200) {
      if (this.log.isWarnEnabled()) {
        this.log.warn("GeofenceRQ failed: " + result);
      }
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(FenceMessages.geofenceResponse(result, (CampaignMapsAndVenues) null));
      }
      // While a campaign is active, its response decides whether to suspend.
      suspendIfIdle();
    } else {
      CampaignMapsAndVenues response = this.context.codec.parseAck(body);
      if (response == null) {
        this.log.error("error parsing GeofenceRS");
        if (Diagnostics.isEnabled()) {
          Diagnostics.record(FenceMessages.geofenceResponse(result,(CampaignMapsAndVenues)null));
        }
        return;
      } 
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(FenceMessages.geofenceResponse(result,response));
      }
     
      boolean added = this.context.database.addCampaigns(response,
          this.requestedTiles, this.tileFetchThreshold,
          ConfigDefaults.getMaxTilingSize(
              this.context.settings.getConfig()));
      
      // Records each received geofence key under its map name in tileRequests, which measureTiles
      // later reads.
      if (added) {
        for (Iterator<?> it = response.campaignMaps.iterator(); it.hasNext(); ) {
          final NamedTileList map =(NamedTileList)it.next();
          for (Iterator<?> it2 = map.tiles.iterator(); it2.hasNext(); ) {
            final GeofenceSpec geofence = (GeofenceSpec)it2.next();
            CampaignDatabase.appendToListMap(geofence.tileId,
                map.name,this.tileRequests);
          }
        }
       
        this.listener.onIdle();
      } 
    } 
    // Groups are chained: the next one is sent only after this response.
    downloadNextTile();
  }

  /**
   * Not synchronized; it runs after the handler has left the owner's lock. Status 1000 is reported
   * for an unauthorized key and 1001 for an unavailable server.
   */
  void handleVenueResponse(byte[] body, int result, VenueParser parser, CompletableTask callBack) {
    List list;
    if (result == 401) {
      this.log.error("the key is unauthorized");
      callBack.setStatus(1000);
      return;
    } 
    if (result != 200) {
      if (this.log.isWarnEnabled()) {
        this.log.warn("server is unavailable: "+result);
      }
      callBack.setStatus(1001);
      return;
    } 
    if ((list = parser.parseVenues(body)) == null) {
      this.log.warn("venue info is unavailable");
      callBack.setStatus(1001);
      return;
    } 
    if (this.log.isDebugEnabled()) {
      this.log.debug("received VenueRS: " + list);
    }
    callBack.setResult(list);
  }

  /**
   * The response is applied and history pruned before a location queued during the request gets
   * its own campaign.
   */
  final synchronized void onCampaignComplete(byte[] body, int result, List tiles, int historyDetailsSize, int historyEntriesSize) {
    applyCampaignResponse(body, result, tiles, historyDetailsSize, historyEntriesSize);
     this.context.database.purgeHistoryOverLimit(ConfigDefaults.getHistoryTimeLimit(this.context.settings.getConfig()),3600);
    postPendingLocation();
  }

  /**
   * Only an active call is tracked; one that is already inactive never enters venueRequests.
   */
  private synchronized void postVenueRequest(byte[] requestBody, String label, VenueParser venueParser,CompletableTask callBack) {
    VenueResponseHandler handler = new VenueResponseHandler(this,venueParser, callBack);
    DemographicsRequest call = this.requestSender.postAsync(requestBody,label, true,this.context.codec.getVersion(), handler);
    if (call.isActive()) {
      this.venueRequests.put(handler, call);
    }
    this.log.debug("%d venue requests in progress", Integer.valueOf(this.venueRequests.size()));
  }

  /**
   * Rescales a key made at 8 (see locationToTileKey) to 2, the value passed to tileBounds and
   * tileWithNeighbors.
   */
  private static long tileKeyOf(long key) {
    return TileUtils.rescaleKey(key, 8, 2);
  }

  /**
   * Null stays null, and duplicate IDs collapse into one.
   */
  private static Collection collectIds(Collection geofences) {
    if (geofences == null) {
      return null;
    }
    Set ids = new HashSet();
    for (GeofenceEvent geofence : (Collection<GeofenceEvent>)geofences) {
      ids.add(geofence.campaign);
    }
    return ids;
  }

  /**
   * Keeps the first squareMinusOne(main depth) + 1 keys. subList returns a view backed by tiles,
   * not a copy.
   */
  private static List trimTiles(List tiles) {
    return tiles.subList(0,
        ContextUtils.squareMinusOne(ConfigDefaults.getTileMainGroupDepth()) + 1);
  }

  /**
   * Failures suspend tiling only for tile requests, while 401 goes to onFailure. On success the
   * config is stored before history is cleared and tiles are queued.
   */
  private void applyCampaignResponse(byte[] body, int result, List tiles,
      int historyDetailsSize, int historyEntriesSize) {
    boolean refreshTiling = (tiles != null);
    this.log.debug("handling CampaignRS");
    if (result == 401) {
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(FenceMessages
            .campaignResponse(result, (CampaignResponse) null));
      }
      onUnauthorized();
      return;
    } 
    if (result != 200) {
      
      if (this.log.isWarnEnabled()) {
        this.log.warn("CampaignRQ failed: " + result);
      }
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(FenceMessages
            .campaignResponse(result, (CampaignResponse) null));
      }
      if (refreshTiling) {
        suspendTiling();
      }
      return;
    } 
    
    CampaignResponse response =  this.context.codec.parseResponse(body);
    if (response == null) {
      
      this.log.warn("error parsing CampaignRS");
      if (Diagnostics.isEnabled()) {
        Diagnostics.record(FenceMessages.campaignResponse(result,(CampaignResponse)null));
      }
      if (refreshTiling) {
        suspendTiling();
      }
      return;
    }
    
    if (Diagnostics.isEnabled()) {
      Diagnostics.record(FenceMessages.campaignResponse(result, response));
    }
    
    this.log.debug("blackout timer reset (CampaignRS)");
    // Any parsed response counts as contact, so checkBlackout's clock restarts here.
    this.blackoutStart = Timestamp.obtain();
    
    if (this.log.isDebugEnabled()) {
      this.log.debug("new config fetched: '%s'", response.config);
    }
    this.context.settings.setConfig(response.config);
    this.listener.onConfigUpdated();

    
    this.listener.onHistoryUpdated();
    // Drops exactly as many oldest entries as were sent with the request.
    this.context.database.clearOldestHistory(historyDetailsSize);
    this.context.database.clearOldestFenceHistory(historyEntriesSize);
    
    if (!refreshTiling) {
      this.log.debug("CampaignRS completed (for history and config only)");
      // refreshConfig also runs on this path so the new config's threshold and hash take effect.
      refreshConfig();
      return;
    } 

    if (this.tileRequested) {
      fillDownloadList(response, tiles);
    }
    refreshConfig();
    if (this.tileRequested && this.running) {
      // If a geofence call is still active, its response continues the queue.
      if (!isGeofenceInFlight()) {
        downloadNextTile();
      
      }
    } else{
      // Tiling stopped or refreshed meanwhile, so the lists are discarded.
      resetDownloadLists();
    }
    
    this.log.debug("CampaignRS completed (when tile needed)");
  }

  /**
   * Returns (needed, tiles). Tiles are non-null only when a tile refresh is due; true with null
   * tiles asks for history and config only. Throws on a null location.
   */
  private Pair shouldPostCampaign(LocationFix location) {
         if (location == null)
           throw new IllegalArgumentException(
               "location must not be null");
         // A location at the origin asks only for a config update and needs just an idle network.
         if (location.isAtOrigin()) {
           if (isCampaignInFlight() || isGeofenceInFlight()) {
             this.log.debug("skipping since one is already in progress");
             return Pair.of(Boolean.FALSE, null);
           } 
           this.log.debug("CampaignRQ is needed to fetch a config update");
           return Pair.of(Boolean.TRUE, null);
         } 
         long key = locationToTileKey(location);
         String central = TileUtils.formatTileKey(key, 8);
         this.log.debug("checking if CampaignRQ is needed: %s %s"
             ,central
             ,location);
         // When not running, only a full history justifies a request.
         if (!this.running) {
           this.log.debug("tiling is not running");
           if (isCampaignInFlight() || isGeofenceInFlight()) {
             this.log.debug("skipping since one is already in progress");
             return Pair.of(Boolean.FALSE, null);
           } 
           if (!isHistoryDue()) {
             this.log.debug("skipping since history is not full");
             return Pair.of(Boolean.FALSE, null);
           } 
           this.log.debug("CampaignRQ is needed because history is full");
           return Pair.of(Boolean.TRUE, null);
         } 
         if (isCampaignInFlight() || isGeofenceInFlight()) {
           this.log.debug("skipping since one is already in progress");
           // Remembered so the request is retried after the active one completes.
           this.pendingLocation = location;
           return Pair.of(Boolean.FALSE, null);
         } 
         
         long centerKey = tileKeyOf(key);
         List tiles = tileKeysAround(centerKey);
         List mainTiles = trimTiles(tiles);
         Long updated = this.context.database.fetchOldestRefreshTime(
             mainTiles);
         // Null signals a database failure, so tiling is suspended instead of fetching.
         if (updated == null) {
           this.log.error("fetchOldestRefreshTimeForTiles failed");
           suspendTiling();
           return Pair.of(Boolean.FALSE, null);
         } 
         long elapsed = ContextUtils.currentTimeSeconds() - updated.longValue();
         // A due tile refresh takes precedence over history; that request carries history as well.
         if (elapsed >= this.tileFetchThreshold) {
           
           if (this.log.isDebugEnabled()) {
             this.log.debug("CampaignRQ is needed because last tile fetch was too long ago (%s)",
                 DurationFormatter.formatSeconds(Long.valueOf(elapsed)));
           }
           return Pair.of(Boolean.TRUE, tiles);
         
         } 
         else if (isHistoryDue()) {
           this.log.debug("CampaignRQ is needed because history is full");
           return Pair.of(Boolean.TRUE, null);
         } else {
           
           if (this.log.isDebugEnabled()) {
             this.log.debug("CampaignRQ is not needed since last tile fetch was too recent (%s) and history is not full",
                 DurationFormatter.formatSeconds(Long.valueOf(elapsed)));
           }
         
           return Pair.of(Boolean.FALSE, null);
         } 
        
       }

  /**
   * Merges all groups into one set, so a tile in several groups appears once.
   */
  private static Collection flattenTiles(List twoD) {
    Collection oneD = new HashSet();
    for (Iterator<?> it = twoD.iterator(); it.hasNext(); ) {
      Collection subList = (Collection)it.next();
      oneD.addAll(subList);
    } 
    return oneD;
  }

  /**
   * Center plus neighbors covering main and extra depth. trimTiles takes the main part from the
   * front.
   */
  private static List tileKeysAround(long key) {
    return TileUtils.tileWithNeighbors(key, 2, ContextUtils.squareMinusOne(ConfigDefaults.getTileMainGroupDepth()+ConfigDefaults.getTileExtraNeighborDepth()) + 1);
  }

  /**
   * Only queues the request. The send happens when the network session starts, and requestCampaign
   * checks again then.
   */
  private void scheduleCampaign(LocationFix location) {
    Boolean posted = (Boolean)shouldPostCampaign(location).first;
    if (!posted.booleanValue()) {
      this.log.debug("CampaignRQ is not needed, clearing pending location");
      this.pendingLocation = null;
      return;
    } 
    
    if (this.log.isDebugEnabled()) {
      
      if (this.pendingLocation == null) {
        this.log.debug("scheduling CampaignRQ");
      } else {
        this.log.debug("re-scheduling CampaignRQ");
      } 
    }
    // An origin request never replaces a queued real location, so a blackout check cannot drop it.
    if (!location.isAtOrigin() || this.pendingLocation == null)
      this.pendingLocation = location; 
    this.networkTimer.schedule(Long.valueOf(1800000L));
  }

  /**
   * Re-checks because state may have changed while waiting for the network. Resumes tiling and
   * sets tileRequested even for history-only requests.
   */
  private void requestCampaign(LocationFix location) {
    Pair result = shouldPostCampaign(location);
    Boolean posted = (Boolean)result.first;
    if (!posted.booleanValue()) {
      this.log.debug("CampaignRQ is no longer needed");
      return;
    } 
    
    resumeTiling();
    this.tileRequested = true;
    postCampaign((List)result.second);
  }

  private static long locationToTileKey(LocationFix location) {
    return TileUtils.tileKey(location.getLatitude(), location.getLongitude(), 8);
  }

  /**
   * Also empties the pending tile queue, while requestedTiles and tileRequests remain.
   */
  synchronized void cancelRequests() {
    if (this.campaignCall != null) {
      this.campaignCall.cancel();
    }
    if (this.geofenceCall != null) {
      this.geofenceCall.cancel();
    }
    Iterator<?> iterator = this.venueRequests.values().iterator();
    while (iterator.hasNext()) {
      DemographicsRequest call = (DemographicsRequest)iterator.next();
      call.cancel();
    }
    this.pendingTiles.clear();
  }

  /**
   * Replaces the lists rather than clearing them, and tells the listener the pending set is empty.
   */
  private void resetDownloadLists() {
    this.log.debug("clearing download lists");
    this.pendingTiles = new LinkedList();
    this.requestedTiles = new LinkedList();
    this.tileRequests = new HashMap();
    this.listener.onTileListUpdated(flattenTiles(this.pendingTiles));
  }

  /**
   * The field is cleared before requestCampaign, which may set it again if a call is still active.
   */
  private synchronized void postPendingLocation() {
    if (this.pendingLocation == null) {
      this.log.debug("no pending location for CampaignRQ");
      return;
    } 
    this.log.debug("CampaignRQ is pending");
    LocationFix location = this.pendingLocation;
    this.pendingLocation = null;
    requestCampaign(location);
  }

  /**
   * Keeps the session while any campaign or geofence call is active.
   */
  final void stopNetworkIfIdle() {
    if (isCampaignInFlight() || isGeofenceInFlight()) {
      return;
    }
    this.log.debug("network is no longer active");
    this.networkTimer.terminate();
  }

  /**
   * Pops groups from the front until one is sent or the queue empties, skipping empty groups. Only
   * an emptied queue leads to postPendingLocation.
   */
  private void downloadNextTile() {
    TileInfo representative;
    this.log.debug("checking if GeofenceRQ is needed");
    while (true) {
      if (this.pendingTiles.size() > 0) {
        Collection<TileInfo> tile = (Collection<TileInfo>)this.pendingTiles.iterator().next();
        this.pendingTiles.remove(0);
        if (tile.size() <= 0)
          continue; 
        this.listener.onTileListUpdated(flattenTiles(this.pendingTiles));
        this.listener.onTilesDownloading(tile);
        representative = tile.iterator().next();
        // Groups outside the main area are sent only while measureTiles reports under 20000. A
        // null size also stops, and the popped group is dropped.
        if (!this.requestedTiles.contains(representative.tileID)) {
          Integer size = this.context.database
              .measureTiles(this.tileRequests);
          if (size == null) {
            break;
          }
          if (size.intValue() >= 20000) {
            this.log.debug(
                "skipping rest of tile downloads since session size is exceeded: " + size);
            break;
          } 
        } 

        UserIdentity identity = this.context.userIdManager.buildIdentity();
        if (!assertionsOff && identity.userId == null) {
          throw new AssertionError();
        }
        if (Diagnostics.isEnabled()) {
          Diagnostics.record(FenceMessages.geofenceRequest(tile));
        }
        byte[] body = this.context.codec.encodeLogin(
            this.context.settings.getKey(), identity,
            ConfigDefaults.getGeomType(), tile, true,
            ContextUtils.hasWifi(this.context.holder));

        DemographicsRequest call = this.requestSender.postAsync(body,
            "geofence", true,
            this.context.codec.getVersion(),
            new GeofenceResponseHandler(this));
        // Tracked so isGeofenceInFlight blocks overlapping requests.
        this.geofenceCall = call;
        break;
      } 
      this.log.debug("done downloading tiles");
      postPendingLocation();
      break;
    } 
  }

  /**
   * A null or true flag means a new or changed config, which is always uploaded. An unchanged one
   * is re-uploaded only after more than the log period since configChangedAt, and skipped when
   * that is unset.
   */
  private boolean configNeedsUpload() {
          Boolean loaded = this.context.settings.getConfigChanged();
          if (loaded != null && !loaded.booleanValue()) {
            if (this.configChangedAt != null
                && this.configChangedAt.elapsed() > ConfigDefaults
                    .getConfigLogPeriod(this.context.settings
                        .getConfig()).intValue()) {
              this.log.debug(
                  "config was not uploaded for %s, uploading",
                  DurationFormatter
                      .formatDuration(Long
                          .valueOf(this.configChangedAt
                              .elapsed())));
              return true;
            } 
            this.log.debug("config is not changed, skipping upload");
            return false;
          } 
          this.log.debug("config is new or changed, uploading");
          return true;
        }

  private boolean isUploadEnabled() {
          return !"none".equals(ConfigDefaults.getConfigLogMode(this.context.settings.getConfig()));
        }

  /**
   * Threshold and search rect come first since the config may just have changed, then the fence
   * sets and hash.
   */
  private void refreshConfig() {
        updateTileFetchThreshold();
        
        updateSearchRect();
        
        if (!isUploadEnabled()) {
          clearConfig();
        } else {
          
          boolean changed;
          // Reads the flag left by the previous refresh before it is overwritten at the end.
          Boolean loaded = this.context.settings.getConfigChanged();
          if (loaded == null || loaded.booleanValue()) {
            this.configChangedAt = Timestamp.obtain();
          }
          
          this.pendingConfig = SettingsBuilder.buildFenceSets(this.context.database.fetchAllVenueData()
              , this.context.settings);
          
          String oldHash = this.context.settings.getConfigHash();
          String newHash = SettingsBuilder.computeHash(SettingsBuilder.buildConfigMap(this.context.settings)
              , this.pendingConfig);
          
          // Without a hash all upload state is cleared and the changed flag is left as it was.
          if (newHash == null) {
            clearConfig(); 
            return;
          } 
          
          this.context.settings.setConfigHash(newHash);
          
          if (newHash.equals(oldHash)) {
            this.log.debug("the new config is equal to a previous one");
            changed = false;
          } else {
            this.log.debug("the new config differs from a previous one");
            changed = true;
            // The age moves only when the hash changes; configParamsVersion sends it.
            this.context.settings.setConfigAge(Timestamp.obtain());
            
          } 
          this.context.settings.setConfigChanged(changed);
        } 
      }

  private void clearConfig() {
        this.pendingConfig = null;
        this.configChangedAt = null;
        this.context.settings.setConfigAge(null);
        this.context.settings.setConfigHash(null);
      }

  /**
   * Null when upload is off. A missing age falls back to now.
   */
  private Timestamp configParamsVersion() {
        if (!isUploadEnabled()) {
          return null;
        }
        Timestamp age = this.context.settings.getConfigAge();
        return age == null ? Timestamp.obtain() : age;
      }

  /**
   * Square of half-width (2 × main depth + 1) × 0.03125 degrees around the center. For example,
   * depth 2 gives 0.15625 on each side.
   */
  private void updateSearchRect() {
          double angle = (2 * ConfigDefaults.getTileMainGroupDepth() + 1) * 0.03125D;
          double lat = this.centerLocation.getLatitude();
          double lng = this.centerLocation.getLongitude();
          S2LatLng lowerLeft = S2LatLng.fromDegrees(lat
              - angle, lng - angle);
          S2LatLng upperRight = S2LatLng.fromDegrees(lat
              + angle, lng + angle);
          this.listener.onSearchAreaChanged(new S2LatLngRect(lowerLeft,
              upperRight));
        }

  private boolean isCampaignInFlight() {
          return (this.campaignCall != null && this.campaignCall.isActive());
        }

  private boolean isGeofenceInFlight() {
          return (this.geofenceCall != null && this.geofenceCall.isActive());
        }

  private void resumeTiling() {
          if (this.suspended) {
            this.suspended = false;
            this.listener.onResumed();
          } 
        }

  /**
   * The listener hears only transitions, not repeated calls; resumeTiling works the same way.
   */
  private void suspendTiling() {
          if (!this.suspended) {
            this.suspended = true;
            this.listener.onSuspended();
          } 
        }

  private void suspendIfIdle() {
            if (isCampaignInFlight())
              return; 
            suspendTiling();
          }

  /**
   * Within the minimum interval since the last post, history is never due. The interval is
   * multiplied by 1000 to match elapsed().
   */
  private boolean isHistoryDue() {
          if (this.lastHistoryUpload != null) {
            long minInterval = getHistoryMinInterval() * 1000;
            long elapsed = this.lastHistoryUpload.elapsed();
            if (this.log.isDebugEnabled()) {
              this.log.debug("elapsed since last history upload: %s (min interval: %s)", DurationFormatter.formatDuration(Long.valueOf(elapsed)), DurationFormatter.formatDuration(Long.valueOf(minInterval)));
            }
            if (elapsed < minInterval)
              return false; 
          } 
          
          return this.context.database
              .isHistoryOverThreshold(computeHistoryLimit(), ConfigDefaults
                  .getHistoryEntryTransferLimit(this.context.settings
                      .getConfig()));
        }

  /**
   * A failed fetch is logged and replaced by a new FenceCollections instead of null.
   */
  private FenceCollections fetchHistory()
   {
           FenceCollections coll = this.context.database
               .fetchHistory(ConfigDefaults
                   .getHistoryEntryTransferLimit(this.context.settings
                       .getConfig()));
           if (coll == null) {
             this.log.warn("failed to fetch history");
             return new FenceCollections();
           } 
           if (this.log.isDebugEnabled()) {
             this.log.debug("fetched %d history entries and %d fence history entries",
                 Integer.valueOf(coll.historyEntries.size()),
                 Integer.valueOf(coll.fenceHistory.size()));
           }
           return coll;
         }

  /**
   * Same 1000 code that venue requests report for a 401.
   */
  private void onUnauthorized()
   {
         this.log.error("the key is unauthorized");
         this.listener.onFailure(1000);
       }

  /**
   * Cancels calls before terminating the session.
   */
  synchronized void shutdown() {
        cancelRequests();
        this.networkTimer.terminate();
      }

  /**
   * last must be non-null, and an origin location is not replayed. Clearing tileRequested makes an
   * active campaign's response skip the download list.
   */
  synchronized void refreshTiles(LocationFix last) {
        this.log.debug("refreshing tiles");
        this.context.database.forceTileRefresh();
        this.tileRequested = false;
        this.pendingLocation = null;
        resetDownloadLists();
        
        if (!last.isAtOrigin())
          onNewLocation(last); 
      }

  void requestVenueByLocation(LocationFix location, CompletableTask callback) {
        byte[] body = this.context.codec.encodeLocationHint(this.context.settings.getKey(),
            this.context.userIdManager.buildIdentity(), location,
            location.getHPE());
        postVenueRequest(body, "venue-by-location", new VenueLocationParser(
            this), callback);
      }

  void setHistoryThresholdOverride(Integer historyTimeThreshold)
  {
        if (this.log.isDebugEnabled()) {
          this.log.debug("overriding history time threshold: %s", DurationFormatter.formatSeconds(historyTimeThreshold));
        }
        this.historyThresholdOverride = historyTimeThreshold;
      }

  void requestVenuesById(List venueIds, CompletableTask callback) {
        byte[] body = this.context.codec.encodeScan(this.context.settings.getKey(),
            this.context.userIdManager.buildIdentity(), venueIds);
        postVenueRequest(body, "venue-by-id", new VenueIdParser(this), callback);
      }

  /**
   * The blackout clock starts now. The search area stays empty until a location arrives, and
   * clearing lastTileCenter makes that location recenter.
   */
  synchronized void startTiling() {
        this.log.debug("starting tiling");
        if (this.running) {
          this.log.debug("already started");
          return;
        }
        this.suspended = false;
        this.lastTileCenter = null;
        this.blackoutStart = Timestamp.obtain();
        this.listener.onResumed();
        this.listener.onSearchAreaChanged(S2LatLngRect.empty());
        this.running = true;
      }

  /**
   * Visits are recorded even when stopped; only the search center depends on running. The blackout
   * clock takes the fix's own timestamp.
   */
  synchronized void onNewLocation(LocationFix location) {
        if (location == null)
          throw new IllegalArgumentException("location must not be null");
        this.log.debug("blackout timer reset (new location)");
        this.blackoutStart = location.getTimestamp();
        long key = locationToTileKey(location);
        long centerKey = tileKeyOf(key);
        String tileKey = TileUtils.formatTileKey(key, 8);
        List tiles = tileKeysAround(centerKey);
        AccessPointRecord ap = ContextUtils.fetchResult(this.context.holder);
        this.context.database.recordVisit(tileKey, location
            .getHPE(), location.getTimestamp(), 
            (ap != null) ? ap.getCell() : null, 
            (ap != null) ? ap.getSsid() : null, 
            (ap != null) ? ap.getTimestamp() : null);
        if (this.running)
          updateCenter(centerKey); 
        List mainTiles = trimTiles(tiles);
        // If storing the tile fails, tiling is suspended and no campaign is scheduled.
        if (!this.context.database.updateAccessTimes(location.getTimestamp(), mainTiles)) {
          suspendTiling();
          return;
        } 
        scheduleCampaign(location);
      }

  void setMinUploadIntervalOverride(Integer minHistoryUploadInterval) {
        if (this.log.isDebugEnabled()) {
          this.log.debug("overriding history min upload interval: %s", DurationFormatter.formatSeconds(minHistoryUploadInterval));
        }
        this.minUploadIntervalOverride = minHistoryUploadInterval;
      }

  /**
   * Only the geofence call is cancelled. An active campaign finishes, and its response resets the
   * lists since running is now false.
   */
  synchronized void stopTiling() {
        this.log.debug("stopping tiling");
        if (!this.running) {
          this.log.debug("already stopped");
          return;
        }
        this.running = false;
        if (this.geofenceCall != null)
          this.geofenceCall.cancel(); 
        this.pendingLocation = null;
        resetDownloadLists();
      }

  /**
   * Past the configured maximum without a location or parsed response, a campaign is scheduled
   * with a new LocationFix.
   */
  synchronized void checkBlackout() {
        if (!this.running)
          return; 
        long elapsed = this.blackoutStart.elapsed();
        long blackoutMax = ConfigDefaults
            .getMaxBlackoutPeriod(this.context.settings.getConfig());
        if (elapsed <= blackoutMax) {
          if (this.log.isDebugEnabled()) {
            this.log.debug("blacked out for %s (%s max)", DurationFormatter.formatDuration(Long.valueOf(elapsed)), DurationFormatter.formatDuration(Long.valueOf(blackoutMax)));
          }
        } else {
          
          if (this.log.isDebugEnabled()) {
            this.log.debug("blacked out for too long - %s (%s max)", DurationFormatter.formatDuration(Long.valueOf(elapsed)), DurationFormatter.formatDuration(Long.valueOf(blackoutMax)));
          }
        
          scheduleCampaign(new LocationFix());
        } 
      }

  /**
   * Sends any queued campaign, then releases the session if nothing went out.
   */
  @Override
  public void onNetworkStart() {
        postPendingLocation();
        stopNetworkIfIdle();
      }

  /**
   * Losing the network cancels every call and the pending tile queue.
   */
  @Override
  public void onNetworkStop() {
        cancelRequests();
      }

  @Override
  public void onTimeout() {
        this.log.debug("timed out waiting for network");
      }
}
