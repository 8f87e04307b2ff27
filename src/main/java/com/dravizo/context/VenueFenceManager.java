/*
 * Drives venue geofencing from the last location fix. refresh picks the nearest venues, keeps the
 * ones already triggered, registers them with the context manager and places a boundary fence,
 * while updateTileFence places a separate tile fence. Both engine fences are outside-type fences
 * using the shared continuing callback, and each is cancelled before being replaced. The venues
 * set mirrors what the context manager has accepted, and store transitions come back through
 * VenueFenceListener to onCrossing.
 */
package com.dravizo.context;

import com.google.common.geometry.S2LatLngRect;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.CircularGeoFence;
import com.fenbetia.wps.GeoFenceCallback;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.SpannedGeoFence;
import com.fenbetia.wps.WPSGeoFence;
import com.fenbetia.wps.WPSReturnCode;
import com.fenbetia.wps.geofence.GeoFenceHelper;
import com.fenbetia.wps.geofence.GeometryUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Keeps the tile fence, the boundary fence and the monitored venue fences in step with the last
 * known location.
 */
class VenueFenceManager {
  private static final GeoFenceCallback callback = new ContinuingGeoFenceCallback();

  final Logger logger = Logger.forClass(VenueFenceManager.class);
  private final FenceStore owner;
  /**
   * Keys currently registered with the context manager; updateVenues, removeVenuesFor,
   * restoreVenues and stop keep it in step.
   */
  private final Set venues = new HashSet();
  private final ContextCallback sink;
  private final ValueProvider source;
  final VenueFenceCallbacks listener;
  private final ContextStore fenceStore;
  /**
   * Engine handles, null when no such fence is in place; each is cancelled before a new one is
   * added.
   */
  private WPSGeoFence.Handle tileFence;
  private WPSGeoFence.Handle boundaryFence;

  VenueFenceManager(FenceStore owner, VenueFenceCallbacks listener, ContextProvider fenceStore,
      ContextCallback sink) {
    this.owner = owner;
    this.listener = listener;
    this.source = fenceStore.getContextProvider();
    this.fenceStore = fenceStore.getContextManager();
    this.fenceStore.addListener(new VenueFenceListener(this));
    this.sink = sink;
  }

  /**
   * Smallest GeofenceEnterPeriod param among the configs, or the default when none has one or the
   * collection is empty. For example, params of 300000 and 180000 plus one config without the key
   * give 180000.
   */
  private long computeEnterPeriod(Collection fences) {
    int lastMin = Integer.MAX_VALUE;
    for (FilterConfig f : (Collection<FilterConfig>) fences) {
      Integer candidate = ContextUtils.optInteger(f.getParsedParams(), "GeofenceEnterPeriod");
      if (candidate != null && candidate < lastMin) {
        lastMin = candidate;
      }
    }
    return (lastMin != Integer.MAX_VALUE)
        ? lastMin
        : ConfigDefaults.getGeofenceEnterPeriod(null);
  }

  final CampaignVenue toCampaignVenue(FenceKey key, Timestamp lastSeenAt) {
    return new CampaignVenue(key.fenceId, key.campaign,
        ContextUtils.dateFromSeconds(ContextUtils.ageSeconds(lastSeenAt)),
        owner.database.fetchCustomText(key.campaign), key.event);
  }

  final void onCrossing(CampaignVenue value, int eventType, FenceKey fenceKey) {
    if (value == null) {
      logger.error("problem marking fence crossing");
      return;
    }

    listener.onVenueCrossed(value, eventType, fenceKey);
  }

  private void updateBoundaryFence(FenceKey keepFence) {
    logger.debug("updating boundary fence");
    cancelFence(boundaryFence);
    boundaryFence = null;
    if (keepFence == null) {
      logger.debug("empty boundary fence");
      // No boundary venue: the sink is told with a null location and radius -1.
      sink.onLocation(null, -1);
      return;
    }

    LocationFix wpsLocation = owner.locationEngine.getLastLocation();
    Map venues = owner.database.fetchVenuesByFenceIds(
        ContextUtils.setOf(new FenceKey[] {keepFence}));
    // If either lookup fails, the method returns with the old fence already cancelled and no new
    // one, and the sink is not told.
    if (venues == null) {
      return;
    }
    Map configs = owner.database.fetchMonitoredVenueData();
    if (configs == null) {
      return;
    }

    // Radius is the distance from the last fix to the venue polygon less 150, floored at 50: a
    // distance of 400 gives 250, and a distance of 120 gives 50.
    int enterMeters = Math.max(
        ContextUtils.distanceToPolygon(wpsLocation,
            ((FenceInfo) venues.get(Long.valueOf(keepFence.fenceId))).wkt) - 150,
        50);
    long enterPeriod = Math.max(
        computeEnterPeriod(configs.values()),
        120000); // 2 minutes
    if (logger.isDebugEnabled()) {
      logger.debug("new boundary fence: [%f, %f], %dm, %dms",
          wpsLocation.getLatitude(), wpsLocation.getLongitude(), enterMeters, enterPeriod);
    }
    boundaryFence = owner.locationEngine.addGeoFence(new SpannedGeoFence(
        wpsLocation.getLatitude(),
        wpsLocation.getLongitude(),
        enterMeters,
        WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE,
        enterPeriod,
        GeoFenceHelper.buildKey("leave", null, null, null, null)),
        callback);
    sink.onLocation(wpsLocation, enterMeters);
  }

  /**
   * Null handles are ignored; a failed removal is only logged, and callers still drop the handle.
   */
  private void cancelFence(WPSGeoFence.Handle fence) {
    if (fence == null) {
      return;
    }
    WPSReturnCode returnCode = owner.locationEngine.removeGeoFence(fence);
    if (returnCode != WPSReturnCode.WPS_OK) {
      if (logger.isErrorEnabled()) {
        logger.error("problem cancelling fence: %s", returnCode);
      }
    }
  }

  private void updateVenues(Set keepVenues) {
    boolean debugEnabled = logger.isDebugEnabled();
    if (debugEnabled) {
      logger.debug("previous venues: %s", venues);
    }
    // Diff against the current set: keys to add are wanted but not yet held, and keys to drop are
    // held but no longer wanted.
    Set allocations = new HashSet(keepVenues);
    allocations.removeAll(venues);
    Set deallocations = new HashSet(venues);
    deallocations.removeAll(keepVenues);
    for (FenceKey key : (Set<FenceKey>) deallocations) {
      fenceStore.removeContext(key);
    }
    // Drops are applied before the lookups, so they stick even when a lookup below fails and
    // nothing is added.
    venues.removeAll(deallocations);

    Map venueMap = owner.database.fetchVenuesByFenceIds(allocations);
    Map configMap = owner.database.fetchVenuesForFenceCampaigns(allocations);
    if (venueMap == null || configMap == null) {
      return;
    }
    for (FenceKey key : (Set<FenceKey>) allocations) {
      boolean result = fenceStore.shouldAccept(
          key,
          (FenceInfo) venueMap.get(Long.valueOf(key.fenceId)),
          (FilterConfig) configMap.get(Pair.of(key.campaign, Integer.valueOf(key.event))));
      // Rejected keys stay out of venues, so the next refresh computes them as allocations again
      // and retries them.
      if (!result) {
        logger.error("problem adding fence: %s", key);
        continue;
      }
      venues.add(key);
    }
    if (debugEnabled) {
      logger.debug("new venues: %s", venues);
    }
  }

  /*
   * Closest "sdk" venues to the last location, paired with the venue limit.
   */
  private Pair buildBoundaryVenue() {
    int maxVenues = ConfigDefaults.getMaxEnterFences(owner.settings.getConfig());
    return Pair.of(
        owner.database.fetchClosestVenues(
            owner.locationEngine.getLastLocation(),
            "sdk",
            maxVenues,
            maxVenues * 2,
            ConfigDefaults.getMinFenceSearchDistance(owner.settings.getConfig()),
            ConfigDefaults.getMaxFenceSearchDistance(owner.settings.getConfig())),
        maxVenues);
  }

  private Set getSdkVenues() {
    Set allKnown = owner.database.fetchTriggeredVenueSet("sdk");
    return allKnown;
  }

  void refresh() {
    LocationFix wpsLocation = owner.locationEngine.getLastLocation();
    if (wpsLocation.isAtOrigin()) {
      logger.debug("skipping since location is null");
      return;
    }

    // A full venue list gives up its last venue to the boundary fence
    Pair pair = buildBoundaryVenue();
    // With a limit of 20 and 20 results, the last entry becomes the boundary venue and 19 go on to
    // registration; with 12 results there is no boundary venue.
    FenceKey boundaryVenue = (((List) pair.first).size() >= ((Integer) pair.second).intValue())
        ? (FenceKey) ((List) pair.first).remove(((List) pair.first).size() - 1)
        : null;

    Set allKnownVenues = getSdkVenues();
    // The listener sees the set before the closest venues are added, but it is the same object
    // that the next line extends.
    listener.onVenuesChanged(allKnownVenues);
    allKnownVenues.addAll((Collection) pair.first);

    updateBoundaryFence(boundaryVenue);
    updateVenues(allKnownVenues);
    sink.onUpdate(venues);
  }

  void updateTileFence(S2LatLngRect venue) {
    logger.debug("updating tile fence");
    cancelFence(tileFence);
    tileFence = null;

    String wkt;
    // An empty rectangle leaves no tile fence and sends an empty polygon text to the sink.
    if (!venue.isEmpty()) {
      wkt = GeometryUtil.toWktPolygon(venue);
      Map configs = owner.database.fetchMonitoredVenueData();
      if (configs == null) {
        // A failed config fetch returns with the old tile fence cancelled and skips both
        // notifications below.
        return;
      }
      long opportunisticFencePeriod = Math.max(
          computeEnterPeriod(configs.values()),
          ConfigDefaults.getTileFencePeriod(owner.settings.getConfig()));
      if (logger.isDebugEnabled()) {
        logger.debug("new tile fence: [%s], %dms", wkt, opportunisticFencePeriod);
      }
      tileFence = owner.locationEngine.addGeoFence(new CircularGeoFence(
          wkt,
          WPSGeoFence.Type.WPS_GEOFENCE_OUTSIDE,
          opportunisticFencePeriod,
          GeoFenceHelper.buildKey("tile", null, null, null, null)),
          callback);
    } else {
      logger.debug("empty tile fence");
      wkt = "";
    }
    sink.onError(wkt);
    listener.onFencesUpdated();
  }

  void removeVenuesFor(String campaignRemoving) {
    Iterator iterator = venues.iterator();
    // Removal goes through the iterator so the set can shrink during the loop; only the in-memory
    // set and the store change, not the database.
    while (iterator.hasNext()) {
      FenceKey venue = (FenceKey) iterator.next();
      if (venue.campaign.equals(campaignRemoving)) {
        fenceStore.removeContext(venue);
        iterator.remove();
      }
    }
  }

  void restoreVenues() {
    Set allTriggered = owner.database.fetchTriggeredVenueSet(null);
    Map venueMap = owner.database.fetchVenuesByFenceIds(allTriggered);
    Map configMap = owner.database.fetchVenuesForFenceCampaigns(allTriggered);
    // Triggered keys are added to venues and passed with null fresh keys; a ContextFenceHandler
    // store replaces that null with the triggered venues of its own source.
    venues.addAll(allTriggered);
    fenceStore.replaceAll(venues, null, venueMap, configMap);
  }

  void stop() {
    cancelFence(tileFence);
    cancelFence(boundaryFence);
    for (FenceKey key : (Set<FenceKey>) venues) {
      fenceStore.removeContext(key);
    }
    boundaryFence = null;
    tileFence = null;
    venues.clear();
    sink.onLocation(null, -1);
    sink.onError("");
  }

  boolean hasTileFence() {
    return tileFence != null;
  }
}
