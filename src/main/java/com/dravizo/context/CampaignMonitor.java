/*
 * Runs campaign venue monitoring: monitoring turns on when a campaign is started in the database
 * and off when no campaign is left. Location fixes go to the tiling manager, and tiling events
 * come back through TileEventForwarder as scheduler tasks; both lead to fence refreshes that
 * scheduleFenceUpdate batches, and many handlers return early while monitoring is false.
 * computeState picks the location period, which is pushed to the location engine only when it
 * changes. Results go out as Intents through the scheduler, query methods answer through
 * CompletableTask, and campaign-info requests are tracked in a map guarded by this object's lock.
 */
package com.dravizo.context;

import android.content.Intent;

import com.google.common.geometry.S2LatLngRect;
import com.fenbetia.util.TileUtils;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CampaignMonitor
  implements VenueFenceCallbacks, LocationClient
{
  /**
   * Starting value of lastLocation, shared by every monitor; code checks lastLocation.isAtOrigin()
   * or isUsableFix before it relies on a real fix.
   */
  private static final LocationFix emptyLocation = new LocationFix();
  /**
   * Last period passed to addClientWithPeriod, set to -1 while stopped; onFencesUpdated compares
   * against it to skip calls that would not change anything.
   */
  private int reportedState;
  /**
   * True after a tile download error; it makes computeState return the background period until
   * onDownloadErrorResolved clears it.
   */
  private boolean fencesOnly;
  /**
   * Non-null while an UpdateFencesTask is posted and has not yet run or been cancelled, which
   * merges repeated refresh requests into one.
   */
  private Runnable pendingFencesUpdate;
  private final VenueFenceManager fenceManager;
  private final TilingListener2 tileEventListener = new TileEventForwarder(this);
  private final TilingManager tileManager;
  /**
   * Given to the fence manager and its bundle; this listener turns tile-fence errors into debug
   * Intents.
   */
  private ContextCallback tileListener = new TileEventListener(this);
  /**
   * updateStatus starts, binds, unbinds and stops this according to the monitoring flag and the
   * foreground mode.
   */
  private final AcceleratorClient monitorState;
  /**
   * True from startMonitoring until stopMonitoring; tile events, fence updates and nearby-venue
   * queries check it first.
   */
  private boolean monitoring;
  final Logger logger = Logger.getLogger(getClass());
  // networking
  private final RequestSender campaignInfoRequester = new RequestSender();
  final FenceStore context;
  /**
   * Replaced on every fix, whether or not monitoring is on, so the query methods can answer from
   * it without waiting for a new fix.
   */
  LocationFix lastLocation = emptyLocation;

  /**
   * Maps each CampaignInfoCallback to its request; it is guarded by this object and read by
   * abortRequests to cancel what is still in flight.
   */
  final Map pendingRequests = new HashMap();
  /**
   * The single venues-at-location task waiting for an answer, or null when there is none;
   * fetchVenuesAtLocation clears it once it hands the task on.
   */
  CompletableTask venuesAtLocationCallback;

  /**
   * Field initializers run before this body, so both listeners already exist when the managers are
   * built with them.
   */
  CampaignMonitor(FenceStore context) {
    this.context = context;

    this.tileManager = new TilingManager(tileEventListener, context);
    this.fenceManager = new VenueFenceManager(context, this, new ContextBundle(context, tileListener), tileListener);
    this.monitorState = new AcceleratorClient(context.holder.getContext(), getClass().getSimpleName());
    reportedState = 0;
    fencesOnly = false;
    context.database.clearStaleTiles();

    // Registers with period -1, the same value stopMonitoring uses for the idle state.
    context.locationEngine.addClientWithPeriod(this, -1);
  }

  /**
   * A tile change sends a debug notification and then asks for a delayed fence refresh.
   */
  final void onTileModified() {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    reportTileModified();
    scheduleFenceUpdate();
  }

  void onPendingTilesModified(Collection coll) {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    if (Config.enableDebugNotifications) {
    }
  }

  void onDownloadedTilesModified(Collection coll) {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    if (Config.enableDebugNotifications) {
    }
  }

  void updateTileBoundary(S2LatLngRect rect) {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    // Passes the tiling search area on so the fence manager can update its tile fence.
    fenceManager.updateTileFence(rect);
  }

  /**
   * Download failures switch to fences-only mode, so the location period falls back to the
   * background period.
   */
  final void onDownloadError() {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    reportNetworkError();
    setFencesOnly(true);
  }

  final void onDownloadErrorResolved() {
    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    setFencesOnly(false);
  }

  /**
   * Recomputes the period at once, so a change of mode reaches the location engine without waiting
   * for a fence update.
   */
  private void setFencesOnly(boolean enable) {
    fencesOnly = enable;
    onFencesUpdated();
  }

  final void onHistoryUploaded() {
    reportHistoryUploaded();
  }

  /**
   * Applies the fetched server settings, restarts the engine only if its parameters changed, and
   * then re-evaluates the foreground mode.
   */
  final void onConfigFetched() {
    context.locationEngine.configureServer();
    context.locationEngine.restartIfParamsChanged();
    updateStatus();
  }

  private void startMonitoring() {
    logger.debug("enable monitoring for campaigns");
    // Set before updateStatus so that call takes the monitoring branch.
    monitoring = true;

    if (Diagnostics.isEnabled()) {
      Diagnostics.record(EventBuilder.event("buildProperties", com.fenbetia.config.Config.getAll()));
      Diagnostics.record(EventBuilder.event("tunables", ConfigDefaults.buildDefaults()));
    }

    updateStatus();

    // reportedState is set to the requested mode. onFencesUpdated only calls addClientWithPeriod
    // when the computed mode differs from it.
    fencesOnly = false;
    reportedState = computeState();
    context.locationEngine.addClientWithPeriod(this, reportedState);

    tileManager.startTiling();
    // With a fix already known, tiling and fences start from it instead of waiting for the next
    // fix.
    if (!lastLocation.isAtOrigin()) {
      tileManager.onNewLocation(lastLocation.clone());
      scheduleFenceUpdate();
    }
  }

  private void stopMonitoring() {
    logger.debug("disable monitoring for campaigns");

    // Tiling stops and any queued fence refresh is cancelled before the flag is cleared, so no
    // refresh runs for a monitor that is stopping.
    tileManager.stopTiling();

    cancelFenceUpdate();
    reportedState = -1;
    context.locationEngine.addClientWithPeriod(this, -1);
    fenceManager.stop();
    monitoring = false;

    updateStatus();
  }

  /**
   * Example: while monitoring, a foreground mode of "full" or "true" binds and then stops; any
   * other value, including null, starts and then unbinds; when not monitoring, it unbinds and then
   * stops.
   */
  private void updateStatus() {
    if (monitoring) {
      String mode = ConfigDefaults.getForegroundMode(context.settings.getConfig(), null);
      if (!"full".equals(mode) && !"true".equals(mode)) {
        monitorState.start();
        monitorState.unbind();
        return;
      }
      monitorState.bind();
    }
    else {
      monitorState.unbind();
    }
    monitorState.stop();
  }

  /**
   * Example: fencesOnly true gives the background period; otherwise a tile fence gives the refresh
   * period and no tile fence gives the background period.
   */
  private int computeState() {
    boolean fencesExist = fenceManager.hasTileFence();
    if (fencesOnly) {
      return ConfigDefaults.getBackgroundPeriod(context.settings.getConfig());
    }
    else {
      return !fencesExist ? ConfigDefaults.getBackgroundPeriod(context.settings.getConfig()) :
          ConfigDefaults.getRefreshPeriod(context.settings.getConfig());
    }
  }

  @Override
  public boolean isMonitoring() {
    return monitoring;
  }

  /**
   * Calls addClientWithPeriod only when the mode changes.
   */
  @Override
  public void onFencesUpdated() {
    int newState = computeState();
    if (newState != reportedState) {
      reportedState = newState;
      context.locationEngine.addClientWithPeriod(this, newState);
    }
  }

  @Override
  public void onLocation(LocationFix location) {
    // The previous fix is kept for the distance test, while lastLocation always takes the newest
    // fix, even one too close to count.
    LocationFix prev = lastLocation;
    reportLocation(location);
    lastLocation = location;
      
    // Each fix is compared with the one just before it, not with the last significant fix; a null
    // or origin fix makes isSignificantMove throw.
    if (!isSignificantMove(location, prev)) {
      logger.debug("ignoring location since it is too close to the previous one");
      return;
    }

    // Significant fixes reach the tile manager even while not monitoring; only the fence refresh
    // below depends on the flag.
    tileManager.onNewLocation(location.clone());

    if (!monitoring) {
      logger.debug("skipping since not monitoring");
      return;
    }

    scheduleFenceUpdate();
  }

  @Override
  public void onError(WPSReturnCode code) {
    if (!monitoring) {
      return;
    }
    // Any location error cancels outstanding tile requests; only an unauthorized key is also
    // reported, with the same code 1000 that a 401 in handleCampaignInfoResponse sets.
    tileManager.cancelRequests();

    if (code == WPSReturnCode.WPS_ERROR_UNAUTHORIZED) {
      reportError(1000);
    }
  }

  @Override
  public void onFiltered() {
  }

  /**
   * Example: previous HPE 20, current HPE 60, 14 m apart gives a threshold of max(13, 15) = 15, so
   * distance fails, but the HPE change of 40 is at least 4.5, so the move counts; with both HPEs
   * 20 and 10 m apart it does not.
   */
  private static boolean isSignificantMove(LocationFix cur, LocationFix prev) {
    if (cur == null || cur.isAtOrigin()) {
      throw new IllegalArgumentException("location should not be null");
    }
    if (prev.isAtOrigin()) {
      // The first transition can be from no-location to having a
      // location.
      return true;
    }
    double meters = TileUtils.greatCircleDistance(prev, cur);
    double hpe1 = cur.getHPE();
    double hpe2 = prev.getHPE();
    double deltaHpe = Math.abs(hpe2 - hpe1);
    return meters >= Math.max(13.0, hpe1 * 0.25) || deltaHpe >= 4.5;
  }

  /**
   * Delay between asking for a fence refresh and running it; requests made in that window join the
   * one already queued.
   */
  private final static long MIN_FENCE_UPDATE_INTERVAL = 5000;  // ms

  /**
   * Reports the code and then clears monitoring for all campaigns in the database, which also
   * stops monitoring if it is running.
   */
  void onPermanentError(int errorCode) {
    reportError(errorCode);
    stopAllCampaigns();
  }

  /**
   * Only the first call in a window posts a task; later calls return until runFenceUpdate or
   * cancelFenceUpdate clears the pending field.
   */
  private void scheduleFenceUpdate() {
    logger.debug("starting update fence task");
    if (pendingFencesUpdate != null) {
      logger.debug("update fence task already pending");
      return;
    }

    Runnable r = new UpdateFencesTask(this);
    pendingFencesUpdate = r;
    context.scheduler.postDelayed("updateFencesTask", r, MIN_FENCE_UPDATE_INTERVAL);
  }

  private void clearFenceUpdate() {
    logger.debug("stopping update fence task");
    pendingFencesUpdate = null;
  }

  private void cancelFenceUpdate() {
    logger.debug("stopping update fence task");
    if (pendingFencesUpdate != null) {
      // The field is cleared below even if nothing was posted, so the next request always posts a
      // fresh task.
      context.scheduler.cancel(pendingFencesUpdate); 
    }
    clearFenceUpdate();
  }

  /**
   * Run by UpdateFencesTask; it clears the pending marker after the refresh so the next
   * scheduleFenceUpdate can post again.
   */
  final void runFenceUpdate() {
    if (monitoring) {
      fenceManager.refresh();
    }
    else {
      logger.debug("skipping since not monitoring");
    }
    clearFenceUpdate();
  }

  /**
   * Unlike the debug-only reports below, errors are always sent.
   */
  public void reportError(int errorCode) {
    if (logger.isErrorEnabled()) {
      logger.error("reporting error: " + errorCode);
    }
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.ERROR_CODE", errorCode);
    sendIntent(intent);
  }

  private void reportTileModified() {
    if (!Config.enableDebugNotifications) {
      return;
    }
    logger.info("reporting tile modified");
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.TILE_MODIFIED", "");
    sendIntent(intent);
  }

  private void reportLocation(LocationFix location) {
    if (!Config.enableDebugNotifications) {
      return;
    }
    if (logger.isInfoEnabled()) {
      logger.info("reporting location: " + location);
    }
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.LOCATION", LocationConverter.fromXpsLocation(location));
    sendIntent(intent);
  }

  /**
   * Transition 1 is logged as enter and any other value as exit; the Intent is sent whatever the
   * debug setting, and a false return from the scheduler is only logged.
   */
  private void reportVenueCrossing(CampaignVenue venue, int transition, FenceKey fence) {
    if (logger.isInfoEnabled()) {
      logger.info("triggering " + (transition == 1 ? "enter" : "exit") + " for " + venue +
      	" with " + LocationConverter.fromXpsLocation(context.locationEngine.getLastLocation()));
    }
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.TRIGGERING_CAMPAIGN_VENUE", new ParcelableCampaignVenue(venue));
    intent.putExtra("com.dravizo.context.extra.CAMPAIGN_VENUE_TRANSITION", transition);
    if (!sendIntent(intent)) {
      logger.warn("failed to report venue crossing");
    }
  }

  private void reportNetworkError() {
    if (!Config.enableDebugNotifications) {
      return;
    }
    logger.info("reporting network error");
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.NETWORK_ERROR", "");
    sendIntent(intent);
  }

  private void reportHistoryUploaded() {
    if (!Config.enableDebugNotifications) {
      return;
    }
    logger.info("reporting history uploaded");
    Intent intent = new Intent();
    intent.putExtra("com.dravizo.context.extra.HISTORY_UPLOADED", "");
    sendIntent(intent);
  }

  /**
   * Synchronized so the put below and CampaignInfoCallback's removal use the same lock; a request
   * that is no longer pending when postAsync returns is not recorded.
   */
  synchronized void fetchCampaignInfo(CompletableTask task)
  {
    byte[] req = context.codec.encodeKeepAlive(context.settings.getKey(), context.userIdManager.buildIdentity());
    ResponseCallback callback = new CampaignInfoCallback(this, task);
    DemographicsRequest dr = campaignInfoRequester.postAsync(req, "campaign-info", true,
      context.codec.getVersion(), callback);
    if (dr.isPending()) {
      pendingRequests.put(callback, dr);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(pendingRequests.size() + " campaign info requests in progress");
    }
  }

  /**
   * Example: 401 gives status 1000; any other non-200 code gives 1001; a 200 whose body cannot be
   * parsed into a list also gives 1001; otherwise the parsed list is the result.
   */
  void handleCampaignInfoResponse(byte[] message, int code, CompletableTask callback) {
    if (code == 401) {
      logger.error("the key is unauthorized");
      callback.setStatus(1000);
    }
    else if (code != HttpURLConnection.HTTP_OK) {
      if (logger.isWarnEnabled()) {
        logger.warn("server is unavailable: " + code);
      }
      callback.setStatus(1001);
    }
    else {
      List res = context.codec.parseIpAddresses(message);
      if (res == null) {
        logger.warn("campaign info is unavailable");
        callback.setStatus(1001);
      }
      else {
        if (logger.isDebugEnabled()) {
          logger.debug("received Campaign Info RS: " + res);
        }
        callback.setResult(res);
      }
    }
  }

  /**
   * Without a waiting task or a real fix it does nothing and leaves the task in place; once the
   * task is handed to the tile manager, the field is cleared so it is answered only once.
   */
  void fetchVenuesAtLocation(LocationFix location) {
    if (venuesAtLocationCallback == null) {
      return;
    }
    if (location == null || location.isAtOrigin()) {
      return;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("feching venues using location: " + location);
    }
    tileManager.requestVenueByLocation(location, venuesAtLocationCallback);
    venuesAtLocationCallback = null;
  }

  void fetchNearbyMonitoredVenues(int searchRadius, CompletableTask callback) {
    if (!monitoring) {
      callback.setResult(Collections.emptyList());
      return;
    }
    // A usable last fix answers at once; otherwise a one-shot location client waits for a fix and
    // calls fetchNearbyVenues itself.
    if (ContextUtils.isUsableFix(lastLocation)) {
      logger.debug("fetching nearby monitored venues using last location");
      fetchNearbyVenues(searchRadius, lastLocation, callback);
    }
    else {
      logger.debug("location update required for nearby monitored venues");
      NearbyVenuesCallback locationCallback = new NearbyVenuesCallback(this, searchRadius, callback);
      context.locationEngine.addClient(locationCallback);
    }
  }

  void fetchNearbyVenues(int searchRadius, LocationFix location, CompletableTask callback) {
    if (logger.isDebugEnabled()) {
      logger.debug("fetching nearby monitored venues using location: " + location);
    }
    // The search uses the caller's radius together with the configured minimum and maximum fence
    // search distances.
    List venues = context.database.fetchNearbyVenues(location, searchRadius,
        ConfigDefaults.getMinFenceSearchDistance(context.settings.getConfig()), ConfigDefaults.getMaxFenceSearchDistance(context.settings.getConfig()));
    // A null list from fetchNearbyVenues becomes status 1.
    if (venues != null) {
      callback.setResult(venues);
    }
    else {
      callback.setStatus(1);
    }
  }
 
  /**
   * A second call while one is waiting fails the old task with 1004, and the new task takes its
   * place, relying on the location request already made for the earlier one.
   */
  void startVenuesAtLocation(CompletableTask callback) {
    if (venuesAtLocationCallback != null) {
      logger.warn("aborting because venue at location operation is already in progress");
      venuesAtLocationCallback.setStatus(1004);
      venuesAtLocationCallback = callback;
    }
    else {
      venuesAtLocationCallback = callback;
      if (ContextUtils.isUsableFix(lastLocation)) {
        logger.debug("fetching venues using last location");
        fetchVenuesAtLocation(lastLocation);
      }
      else {
        logger.debug("location update required for venues at location");
        VenuesAtLocationCallback locationCallback = new VenuesAtLocationCallback(this);
        context.locationEngine.addClient(locationCallback);
      }
    }
  }

  /**
   * Returns whether the scheduler accepted the Intent; only reportVenueCrossing checks the result.
   */
  boolean sendIntent(Intent intent) {
    return context.scheduler.handleIntent(intent);
  }
  
  private void abortRequests() {
    logger.debug("aborting");
    Object[] requests;
    // The values are copied under the lock and cancelled outside it, so the map is not iterated
    // while callbacks remove from it.
    synchronized (this) {
      requests = pendingRequests.values().toArray();
    }
    for (Object obj : requests) {
      DemographicsRequest request = (DemographicsRequest) obj;
      request.cancel();
    }
    tileManager.shutdown();
  }

  /**
   * Requests and tiling are stopped before the stored data is cleared.
   */
  void shutdown() {
    abortRequests();
    context.database.clearData();
  }

  @Override
  public void onVenuesChanged(Collection venues) {
    if (logger.isDebugEnabled()) {
      logger.debug("number of current fences: " + venues.size());
    }
    // Inside fences the tile manager uses the in-fence history threshold and upload interval from
    // config; with no fences, null removes both overrides.
    if (venues.isEmpty()) {
      tileManager.setHistoryThresholdOverride((Integer) null);
      tileManager.setMinUploadIntervalOverride((Integer) null);
    }
    else {
      tileManager.setHistoryThresholdOverride(ContextUtils.optInteger(context.settings.getConfig(), "InFenceHistoryTimeThreshold"));
      tileManager.setMinUploadIntervalOverride(ContextUtils.optInteger(context.settings.getConfig(), "InFenceHistoryMinUploadInterval"));
    }
  }

  @Override
  public void onVenueCrossed(CampaignVenue venue, int transition, FenceKey fence) {
    // The crossing is reported first, and then a refresh is queued so the fences follow the new
    // position.
    reportVenueCrossing(venue, transition, fence);
    scheduleFenceUpdate();
  }

  void startCampaign(String campaignId) {
    // A null result stops here; when monitoring is already on, false means the campaign was
    // already monitored and nothing more is done.
    Boolean res = context.database.startMonitoring(campaignId);
    if (res == null) {
      return;
    }

    if (!monitoring) {
      logger.debug("starting monitoring individual campaign");
      startMonitoring();
    }
    else if (!res) {
      logger.debug("already monitoring for individual campaign");
      return;
    }
    else {
      logger.debug("already started so changing running parameters");
    }

    if (Diagnostics.isEnabled()) {
      List ids = Collections.singletonList(campaignId);
      Diagnostics.record(FenceMessages.campaignMonitoring(true, ids));
    }

    // lastLocation is passed even before any fix has arrived.
    tileManager.refreshTiles(lastLocation.clone());
  }

  void stopCampaign(String campaignId) {
    // While every campaign is monitored, a single campaign cannot be dropped; the database is
    // updated even when monitoring is off.
    if (isMonitoringAll()) {
      if (logger.isDebugEnabled()) {
        logger.debug("currently monitoring all campaigns, so can't stop an individual one");
      }
      return;
    }

    context.database.stopMonitoring(campaignId);
    if (!monitoring) {
      logger.debug("already not monitoring for any campaigns");
      return;
    }

    if (Diagnostics.isEnabled()) {
      List ids = Collections.singletonList(campaignId);
      Diagnostics.record(FenceMessages.campaignMonitoring(false, ids));
    }

    fenceManager.removeVenuesFor(campaignId);
    // Removing the last monitored campaign stops monitoring; otherwise fences are refreshed
    // without that campaign's venues.
    if (getMonitoredCampaigns().isEmpty()) {
      stopMonitoring();
    }
    else {
      scheduleFenceUpdate();
    }
  }

  void startAllCampaigns() {
    Boolean first;
    // Same cases as startCampaign: null stops here, and false while already monitoring means
    // nothing changed.
    if ((first = context.database.startMonitoringAll()) == null) {
      return;
    }

    if (!monitoring) {
      logger.debug("starting monitoring for all campaigns");
      startMonitoring();
    }
    else if (!first) {
      logger.debug("already monitoring for all campaigns");
      return;
    }
    else {
      logger.debug("already started so changing running parameters");
    }

    if (Diagnostics.isEnabled()) {
      Diagnostics.record(FenceMessages.campaignMonitoring(true, Collections.emptyList()));
    }

    tileManager.refreshTiles(lastLocation.clone());
  }

   void stopAllCampaigns() {
    Boolean second;
    // A failed or null database update is only logged; monitoring is still stopped below.
    if ((second = context.database.stopMonitoringAll()) == null || !second) {
      logger.error("error stopping monitoring for all campaigns");
    }
    if (!monitoring) {
      logger.debug("already not monitoring for any campaigns");
      return;
    }

    if (Diagnostics.isEnabled()) {
      Diagnostics.record(FenceMessages.campaignMonitoring(false, Collections.emptyList()));
    }

    stopMonitoring();
  }

  boolean isMonitoringAll() {
    Boolean first;
    // A null from the database counts as not monitoring all.
    return (first = context.database.fetchMonitoredAll()) != null ? first : false;
  }

  Set getMonitoredCampaigns() {
    Collection result = context.database.fetchMonitoredCampaigns();
    // A null from the database becomes an empty set; otherwise the caller gets its own HashSet.
    return result == null ? Collections.EMPTY_SET : new HashSet(result);
  }

  boolean hasCampaignsToMonitor() {
    return isMonitoringAll()  || !getMonitoredCampaigns().isEmpty();
  }

  void resumeIfNeeded() {
    logger.debug("checking if campaign monitoring should be resumed");
    if (hasCampaignsToMonitor()) {
      logger.debug("resuming monitoring");
      // Stored venues are restored before startMonitoring, so they are in place when tiling and
      // the first fence refresh begin.
      fenceManager.restoreVenues();

      startMonitoring();
    }
    else {
      logger.debug("not resuming campaign monitoring");
    }
  }

  void checkVenues(List ids, CompletableTask callback) {
    int size = ids.size();
    // An empty list returns an empty result without a tile request.
    if (size <= 0) {
      logger.error("list of venues is empty");
      callback.setResult(Collections.EMPTY_LIST);
      return;
    }

    // Example: 130 ids become the first 100, and the warning reports 30 ignored.
    if (size > 100) {
      if (logger.isWarnEnabled()) {
        logger.warn("ignoring %d entries over limit of %d", size - 100, 100);
      }
      ids = ids.subList(0, 100);
    }

    tileManager.requestVenuesById(ids, callback);
  }

  Set getSdkCampaigns() {
    // Returns an empty set while not monitoring, or when the database has none for "sdk".
    if (!monitoring) {
      return new HashSet();
    }
    Set result;
    return (result = context.database.fetchTriggeredVenues("sdk")) != null ? result : new HashSet();
  }
}
