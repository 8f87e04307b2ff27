/*
 * Keeps a cache of earlier remote location results and decides, after each wifi scan, whether a
 * fresh network request is worth making. determineLocationRemotely consults the cache, may park
 * one pending request with its callback, and returns the best result held so far. scheduleRequest
 * arms the network session; onNetworkStart hands the parked request to the request tracker, and
 * onTimeout records it as a failed entry instead. processRemoteResponses feeds tracker responses
 * into the cache and into the best-result slot, and ends the session once nothing is pending. The
 * parked request, callback, best result and counters are shared state, read and written in
 * synchronized methods.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.cell.CellProvider;
import com.fenbetia.spi.network.NetworkSession;
import com.fenbetia.spi.network.NetworkSessionListener;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.spi.wifi.MacAddressed;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;
import com.fenbetia.wps.fixes.LocationSnapshot;

import java.util.List;

/*
 * Remote positioning methods require network access, which requires network timers.
 * Keep them isolated here.
 */
class PeriodicRemoteLocation implements NetworkSessionListener {
  /** Period between timeouts for successive periodic remote updates */
  private final static long PERIODIC_PERIOD_MILLIS = 30000;

  private final static Logger log = Logger.getLogger(PeriodicRemoteLocation.class);
  /*
   * The best remote result seen so far, handed out by takeRemoteResult().
   */
  private LocationResult2 remoteResult;

  /**
   * Maps an input LocationSet to a pair of return code and fix; onRequestCompleted is the only
   * method here that writes to it.
   */
  private final LocationCache2 locationCache = new LocationCache2();
  /**
   * Set together with scheduledCallback in determineLocationRemotely, and cleared together when
   * sent, timed out or discarded, so both are null or both are set.
   */
  private RemoteRequest scheduledRequest;
  private EventSelector scheduledCallback;
  private final RemoteRequestTracker remoteManager;
  private final NetworkSession networkTimer;

  /**
   * Counts every entry passed to onRequestCompleted, including timeouts that carry no return code.
   */
  private int requestsCompleted;
  /**
   * Highest scan count seen so far; it is only ever raised through max, except where
   * determineLocationRemotely assigns it directly.
   */
  private int scansCompleted;

  PeriodicRemoteLocation(ContextSource ctxSrc, RemoteRequestTracker remoteManager) {
    this.remoteManager = remoteManager;
    // The session calls back into onNetworkStart, onNetworkStop and onTimeout on this object.
    networkTimer = new NetworkSession(ctxSrc, this, "wps.PeriodicRemoteLocation");
  }

  /** Clones a LocationFix and set the LocationFix source to be "dravizo_cached" */
  private static LocationFix markCached(LocationFix fix) {
    if (fix == null) {
      return null;
    }
    // Works on a clone so the live fix, which goes on to saveResult, keeps its own provider.
    LocationFix fix1 = fix.clone();

    fix1.setProvider("dravizo_cached");
    return fix1;
  }

  /**
   * Take remote result from remoteResult instance field and reset state. If remoteResult is null,
   * return an WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED.
   */
  private LocationResult2 takeRemoteResult(int iteration) {
    final LocationResult2 result = this.remoteResult;
    if (result == null) {
      // we don't know where we are - no remote location was found
      return new LocationResult2(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null,
          iteration);
    } else {
      // Clears the slot, so each result is handed out once; a second call with nothing new saved
      // gets CANNOT_BE_DETERMINED.
      this.remoteResult = null;
      return result;
    }
  }

  /** Get cached result */
  private LocationResult2 getCachedResult(LocationSet request, int iteration) {
    Pair result = locationCache.locateWithDefaults(request);

    if (log.isDebugEnabled()) {
      log.debug("location from cache: " + result);
    }

    // The casts rely on the cache pairs holding the return code first and the fix second, as
    // onRequestCompleted records them.
    return new LocationResult2((WPSReturnCode) result.first, (LocationFix) result.second, iteration);
  }

  /**
   * Record a completed request in the cache and keep the better remote result
   */
  private synchronized void onRequestCompleted(ResultEntry result) {
    requestsCompleted++;
    // Taking the max means a late completion never lowers the count: with 5 already recorded, an
    // entry with index 3 leaves 5.
    scansCompleted = CollectionUtils.max(scansCompleted, result.index);
    log.debug(requestsCompleted + " requests completed, " + scansCompleted + " scans completed");

    // Timeout entries from onTimeout stop here, after being counted, and leave the cache and
    // remoteResult untouched.
    if (result.returnCode == null) {
      return;
    }

    // items is only read for WPS_OK, and its first element is taken as the fix.
    LocationFix fix =
        (result.returnCode == WPSReturnCode.WPS_OK ? (LocationFix) result.items.get(0) : null);
    if (Diagnostics.isEnabled() && (fix != null)) {
      Diagnostics.report(ReportJson.fixRequestReport(fix, "dravizo_internal"));
    }

    // The cache stores a clone relabelled "dravizo_cached", so later cache hits show that provider
    // while the live fix keeps its own. Non-OK codes are cached too, with a null fix, so
    // needsRemoteRefresh later treats them as a settled no-location.
    locationCache.recordLocation(result.provider.getSet(),
        Pair.of(result.returnCode, markCached(fix)));

    // The entry's priority is passed in the constructor slot that takeRemoteResult fills with the
    // iteration.
    saveResult(new LocationResult2(result.returnCode, fix, result.priority),
        result.provider.getSet());
  }

  /**
   * Save result
   * 
   * @param result non-null
   */
  private void saveResult(LocationResult2 result, LocationSet request) {
    if (result == null) {
      throw new IllegalArgumentException("saveResult: result must not be null");
    }

    if (result.status == WPSReturnCode.WPS_OK) {
      // Stamping the inputs lets needsRemoteRefresh look up the cache entry that produced this
      // fix.
      result.location.wpsInput = request;
    }

    // A held OK result is only replaced by another OK result that ranks no worse.
    if ((remoteResult != null) && (remoteResult.status == WPSReturnCode.WPS_OK)) {
      if (result.status != WPSReturnCode.WPS_OK) {
        log.debug("keeping previous remote location because new one is null");

        return;
      } else {
        boolean resultHasNoAPs = (result.location.getNAP() <= 0);
        boolean remoteHasNoAPs = (remoteResult.location.getNAP() <= 0);
        // Ranks first on whether the fix has no APs, then on HPE; a result of zero or less keeps
        // the new one, so ties favour the newer fix.
        int comparison =
            ComparablePair.of(resultHasNoAPs, result.location.getHPE()).compareWith(
                ComparablePair.of(remoteHasNoAPs, remoteResult.location.getHPE()));
        if (comparison <= 0) {
          log.debug("saving new remote location because it is better");
        } else {
          log.debug("keeping previous remote location because it is better");

          return;
        }
      }
    } else {
      log.debug("saving new remote result because no previous one");
    }

    remoteResult = result;
  }

  /** Checks to see whether we should schedule a remote request */
  private boolean needsRemoteRefresh(LocationSet request, LocationResult2 cached,
      RequestParams options) {
    // Returning true leads determineLocationRemotely to consider scheduling a request.
    if (cached.status == WPSReturnCode.WPS_ERROR) {
      // no cached location
      log.debug("no cached location found");
      return true;
    } else if (cached.status != WPSReturnCode.WPS_OK) {
      // not willing to give us a location; no point in asking again
      log.debug("found a no-location in cache");
      return false;
    }

    // Measures the age of the entry for the inputs behind the cached fix, which may differ from
    // the current request.
    long cachedLocationAge = locationCache.getCachedLocation(cached.location.wpsInput).elapsed();

    if (cachedLocationAge > WpsConfig.getRemoteCacheRefreshThreshold()) {
      // cached location is too old
      if (log.isDebugEnabled()) {
        log.debug("need to refresh an old cached location (" + cachedLocationAge + " ms)");
      }
      return true;
    }

    if (options.streetAddressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP
        && cached.location.getStreetAddress() == null) {
      // request needs street address but cached location has none
      log.debug("remote is needed for street address");
      return true;
    }

    // For example, a cached fix built from 2 APs, with one scanned MAC absent from its inputs,
    // triggers a refresh.
    if (cached.location.getNAP() < 3
        && CollectionUtils.countOnlyInFirst(request.getWifi(),
            cached.location.wpsInput.getWifi(), MacAddressed.BY_MAC) > 0) {
      // request contains some APs, but cached location is poor
      log.debug("cached location is poor nap and we got some new aps");
      return true;
    }

    // Only the sign of this probability is used here: any positive value turns the similarity
    // check on.
    if (WpsConfig.getFuzzyApMatchFallbackProbability() > 0) {
      float matchFraction =
          CollectionUtils.similarity(request.getWifi(),
              cached.location.wpsInput.getWifi(), MacAddressed.BY_MAC);
      // Zero match is excluded; a match of 0.5 refreshes, while 0.8 or more passes on to the cell
      // check.
      if ((0 < matchFraction) && (matchFraction < 0.8F)) {
        // cached location matches only a few of the scanned APs
        if (log.isDebugEnabled()) {
          log.debug(String.format("cached location has few scanned aps (%.2f match)",
              matchFraction));
        }
        return true;
      }
    }

    if (cached.location.getNCell() == 0
        && CollectionUtils.countOnlyInFirst(request.getCell(),
            cached.location.wpsInput.getCell(), CellProvider.COMPARATOR) > 0) {
      // location not based on cell but we got some cells
      log.debug("cached location is not cell-based and we got some new cells");
      return true;
    }

    log.debug("cached location is good enough");
    return false;
  }

  /**
   * Send immediate remote request.
   * 
   * @return true if network request was sent
   */
  private synchronized boolean sendScheduledRequest() {
    RemoteRequest request = scheduledRequest;
    EventSelector callback = scheduledCallback;

    // Both can already be cleared if a discard or timeout ran between scheduling and network
    // start.
    if ((request == null) || (callback == null)) {
      log.warn("remote request is no longer scheduled");
      return false;
    }

    // Cleared before sending, so a later onTimeout or discard finds nothing to act on.
    scheduledRequest = null;
    scheduledCallback = null;

    return remoteManager.startRequest(request.options, callback, new LocationSnapshot(
        request.request), request.iteration, request.scansCompleted, false);
  }

  synchronized Pair findCachedLocation(LocationSet request) {
    return locationCache.lookupExact(request);
  }

  synchronized LocationResult2 determineLocationRemotely(LocationSet request,
      boolean newScanCompleted, int iteration, int scansCompleted, RequestParams options,
      EventSelector callback) {
    if (log.isDebugEnabled()) {
      log.debug("trying to determine location remotely (iteration " + iteration + ", "
          + scansCompleted + " scans completed)");
    }

    // Any earlier parked request is dropped first, so at most one is ever parked.
    discardScheduledRequest();

    LocationResult2 cachedLocation = getCachedResult(request, iteration);

    if (newScanCompleted) {
      // Scheduling needs both a refresh reason and an input set for which the cache reports
      // isUnknown.
      if (needsRemoteRefresh(request, cachedLocation, options)
          && locationCache.isUnknown(request)) {
        log.debug("scheduling remote request for new wifi scan");
        scheduledRequest = new RemoteRequest(request, iteration, scansCompleted, options);
        scheduledCallback = callback;
      } else {
        log.debug("not scheduling remote request for new wifi scan");
        // Without a parked request the scan count moves forward now; a parked one is folded in
        // later by onRequestCompleted or discardScheduledRequest.
        this.scansCompleted = scansCompleted;
      }
    } else {
      log.debug("not scheduling remote request, wifi scan hasn't completed");
    }

    if (cachedLocation.status == WPSReturnCode.WPS_OK) {
      log.debug("trying to save cached remote");
      // A cached OK fix competes with any held remote result under saveResult's ranking.
      saveResult(cachedLocation, request);
    }

    if (log.isDebugEnabled()) {
      log.debug(this.scansCompleted + " scans completed");
    }

    return takeRemoteResult(iteration);
  }

  synchronized LocationResult2 processRemoteResponses(List requests) {
    for (Object element : remoteManager.collectResponses(requests)) {
      ResultEntry result = (ResultEntry) element;

      // Each response updates the counters, the cache and possibly remoteResult before the single
      // take below.
      onRequestCompleted(result);
    }

    // The session is ended once the tracker reports nothing still in flight.
    if (!remoteManager.hasPending()) {
      log.debug("all remote requests were processed");
      networkTimer.terminate();
    }

    // Passes -1 as the iteration used when no result is held.
    return takeRemoteResult(-1);
  }

  synchronized void reset() {
    // Cancels in-flight requests and ends the session before dropping the parked one.
    remoteManager.cancelAll();
    networkTimer.terminate();
    discardScheduledRequest();
  }

  synchronized Pair peekCachedLocation(LocationSet request) {
    return locationCache.locateWithDefaults(request);
  }

  void stop() {
    remoteManager.stop();
    networkTimer.terminate();
  }

  synchronized void start() {
    remoteManager.clearUnauthorizedTimer();
  }

  synchronized void scheduleRequest() {
    RemoteRequest request = scheduledRequest;
    if (request == null) {
      return;
    }

    // An input set with no APs or cells is dropped rather than arming the session.
    if (!request.request.hasAny()) {
      log.debug("not starting a new request because there are no APs/cells");
      scheduledRequest = null;
      scheduledCallback = null;
      return;
    }

    // Once armed, either onNetworkStart sends the parked request or onTimeout records it as
    // failed.
    networkTimer.schedule(PERIODIC_PERIOD_MILLIS);
  }

  @Override
  public synchronized void onNetworkStart() {
    // sendScheduledRequest returns false with nothing parked, and also when the tracker does not
    // start the request.
    if (!sendScheduledRequest()) {
      // no request - turn off the network
      networkTimer.terminate();
    }
  }

  @Override
  public void onNetworkStop() {
    stop();
  }

  @Override
  public synchronized void onTimeout() {
    RemoteRequest request = scheduledRequest;
    if (request == null) {
      log.debug("network timed out but no remote request is scheduled");
      return;
    }

    scheduledRequest = null;
    scheduledCallback = null;

    // Null return code and items make onRequestCompleted count this entry without caching or
    // saving anything.
    ResultEntry result =
        new ResultEntry(null, null, new LocationSnapshot(request.request), request.iteration,
            request.scansCompleted);

    onRequestCompleted(result);
  }

  synchronized int getRequestsCompleted() {
    return requestsCompleted;
  }

  synchronized int getScansCompleted() {
    return scansCompleted;
  }

  synchronized void discardScheduledRequest() {
    if (scheduledRequest != null) {
      log.debug("discarding scheduled remote request");

      // The scan count of the dropped request is still kept, so discarding does not lose progress.
      scansCompleted = CollectionUtils.max(scansCompleted, scheduledRequest.scansCompleted);

      scheduledRequest = null;
      scheduledCallback = null;

      // The session is ended only when a request was actually parked.
      networkTimer.terminate();
    }
  }
}
