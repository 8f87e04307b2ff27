/*
 * Runs one periodic location request. Each sample passed to startLocating is merged into a running
 * set of APs and cells. It then takes one of three paths: a cell-only geofence path, an organic
 * Wi-Fi path, or a full path that consults the remote cache and the local engine and keeps the
 * better result. With no recent location the session enters one shot mode, marked by a non-null
 * oneShotStart, until a good fix appears or enough scans or time pass. lastResult holds the best
 * undelivered result; startScan adds remote responses to it and onFinished flushes it. Delivery
 * goes through the tracker, whose continuation controls tiling.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.spi.report.Diagnostics;
import com.fenbetia.spi.report.EventBuilder;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.report.ReportJson;
import com.fenbetia.util.ComparablePair;
import com.fenbetia.util.EventSelector;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.fixes.LocationSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Inherits getCurrent() and the pending-parameter swap that setPending and promotePending extend.
 */
class LocationSession extends RequestSlots {
	private final Logger log;

	// number of scan iterations handled
	private int scanCount;

	// number of completed Wi-Fi scans
	private int wifiScanCount;

	// the receiver's scan count when one shot mode was entered
	private int scansAtStart;

	// APs and cells accumulated across scans
	private LocationSet accumulated;

	// the latest location result
	private LocationResult2 lastResult;

	// whether a new Wi-Fi scan has completed since the last reported location
	private boolean wifiScanCompleted;

	// when one shot mode was entered; null outside one shot mode
	private Timestamp oneShotStart;

	/**
	 * Wraps the user callback, starting at WPS_CONTINUE. Its cell and street state and their ages
	 * gate lookups and delivery, and finishIfIdle reads its continuation.
	 */
	private final PeriodicLocationHandler tracker;

	/**
	 * Shared service whose local engine, remote location, dispatcher, geofence and registration
	 * components this session drives.
	 */
	final AbstractWpsService engine;

	LocationSession(AbstractWpsService engine, ContextSource context, WPSPeriodicLocationCallback callback, RequestParams params) {
		super(params);
		this.log = Logger.getLogger(LocationSession.class);
		this.engine = engine;
		this.tracker = new PeriodicLocationHandler(callback, WPSContinuation.WPS_CONTINUE, engine.dispatcher);
		this.scanCount = 0;
		// Starts from the remote component's completed-scan counter and is then incremented once
		// per sample with Wi-Fi on.
		this.wifiScanCount = engine.remoteLocation.getScansCompleted();
		this.scansAtStart = wifiScanCount;
		this.accumulated = new LocationSet();
		this.wifiScanCompleted = false;
		this.oneShotStart = null;
	}

	/**
	 * Computes a cell-only location only when geofences exist. Every branch returns WPS_CONTINUE,
	 * so a cell-only sample never ends the request or reaches the user callback.
	 */
	private WPSContinuation handleCellOnlySample(LocationSet sampleAps, EventSelector viewFilter, List holes, Timestamp sampleTimestamp) {
		if (engine.geoFenceManager.getFenceCount() > 0) {
			log.debug("attempting to determine cell-only location because geofences are configured");
			LocationFix location = determineCellOnlyLocation(sampleAps, holes);
			if (location != null) {
				log.debug("updating geofence with cell location: " + location);
				engine.geoFenceManager.updateLocation(location);
				long timeUntilLocationNeeded = engine.geoFenceManager.getNextTriggerTime(sampleTimestamp);

				// The boolean is true when the next geofence trigger is still ahead of the sample
				// time.
				engine.dispatcher.onCellSample(sampleTimestamp, timeUntilLocationNeeded > 0);
				if (Diagnostics.isEnabled()) {
					Diagnostics.report(
							EventBuilder.event("cellOnlySample",
									EventBuilder.entries(
											EventBuilder.entry("provider", location.getProvider()),
											EventBuilder.entry("timeUntilLocationNeeded", Long.valueOf(timeUntilLocationNeeded)))));
				}
			}
		} else {
			log.trace("not determining cell location because no geofences are configured");
		}
		return WPSContinuation.WPS_CONTINUE;
	}
	/**
	 * Organic Wi-Fi scans only feed the local engine, with remoteWanted taken from canUseRemote;
	 * nothing is delivered to the user here.
	 */
	private WPSContinuation handleOrganicWifiScan(LocationSet snapshotFixes, boolean remoteWanted) {
		log.debug("handling organic wifi scan");
		engine.locationEngine.onResult(snapshotFixes, remoteWanted);
		return WPSContinuation.WPS_CONTINUE;
	}

	/**
	 * The location is published and the scan state reported before the tracker runs the user
	 * callback, whose continuation is returned.
	 */
	private WPSContinuation reportLocation(LocationFix location, int scan) {
		publishLocation(location);
		reportScanState();
		return tracker.handleLocationAt(location, scan);
	}

	/**
	 * Tries three sources in order: an exact remote-cache hit, the local tiles with exactOnly and
	 * computeGps set, and finally an approximate remote-cache peek. Returns null when all three
	 * fail.
	 */
	private LocationFix determineCellOnlyLocation(LocationSet cellOnlyFixes, List cellHoles) {
		// first try to find an exact match in the remote cache
		Pair<WPSReturnCode, LocationFix> resultFromCache = engine.remoteLocation.findCachedLocation(cellOnlyFixes);
		if (resultFromCache.first == WPSReturnCode.WPS_OK) {
			log.debug("using cell-only location from remote cache (exact match)");
			return resultFromCache.second;
		}

		// next try the tiles
		LocationResult2 result = determineLocalLocation(cellOnlyFixes, cellHoles, true, true, scanCount);
		if (result.status == WPSReturnCode.WPS_OK) {
			log.debug("using cell-only location from tiles");
			return result.location;
		}

		// finally try an approximate match in the remote cache
		resultFromCache = engine.remoteLocation.peekCachedLocation(cellOnlyFixes);
		if (resultFromCache.first == WPSReturnCode.WPS_OK) {
			log.debug("using cell-only location from remote cache (inexact match)");
			return resultFromCache.second;
		}

		log.debug("couldn't determine cell-only location");
		return null;
	}

	private LocationResult2 determineLocalLocation(LocationSet aps, List holes, boolean exactOnly, boolean computeGps, int iteration) {
		log.debug("trying to determine location locally...");

		// The continuous flag is the inverse of one shot mode, and the geofence flag is set when
		// any fence exists.
		Pair<WPSReturnCode, LocationFix> result = engine.locationEngine.locate(aps, holes, exactOnly, !isOneShot(), computeGps, engine.geoFenceManager.getFenceCount() > 0, false, null);
		// The input set is attached as wpsInput whenever the engine returns a fix, even on a
		// failed status.
		if (result.second != null) {
			result.second.wpsInput = aps;
		}

		if (log.isDebugEnabled()) {
			if (result.first == WPSReturnCode.WPS_OK) {
				log.debug("location request succeeded locally: extrapolating=" + result.second.isExtrapolated());
			} else {
				log.debug("couldn't determine location locally: " + result.first);
			}
		}

		// Tagged with the scan iteration so that saveResult and notifyUser can reject stale
		// results.
		return new LocationResult2(result.first, result.second, iteration);
	}

	// The return value is never null
	private LocationResult2 chooseBetterLocation(LocationResult2 local, LocationResult2 remote) {
		assert local != null;
		assert remote != null;

		// When both results succeed, the local one wins. The exception is when street address is
		// wanted and the remote fix has an address and NAP above zero. Example: remote with an
		// address and NAP 3 wins, while NAP 0 falls through to local.
		if (remote.status != WPSReturnCode.WPS_OK) {
			return local;
		}

		if (local.status != WPSReturnCode.WPS_OK) {
			return remote;
		}

		if (isStreetAddressEnabled() && remote.location.getStreetAddress() != null && remote.location.getNAP() > 0) {
			log.debug("using location from remote because street address is needed");
			return remote;
		}

		log.debug("using location from local");
		return local;
	}

	private void publishLocation(LocationFix location) {
		// Replaces engine.listeners with an unmodifiable one-element list holding this location.
		this.engine.listeners = Collections.unmodifiableList(Arrays.asList(location));
	}

	private void saveResult(LocationResult2 result) {
		assert result != null;

		// Any result replaces an empty or failed one. A held success is replaced only by a success
		// from the same or a later iteration whose (satellites, APs) pair does not compare lower.
		if ((lastResult != null) && (lastResult.status == WPSReturnCode.WPS_OK)) {
			if (result.status != WPSReturnCode.WPS_OK) {
				return;
			}

			// make sure we're not saving the result from an earlier iteration
			if (result.iteration < lastResult.iteration) {
				log.debug("not saving result from an earlier iteration");
				return;
			}

			final int resultNAP = result.location.getNAP();
			final int resultNSat = result.location.getNSat();
			final int lastNAP = lastResult.location.getNAP();
			final int lastNSat = lastResult.location.getNSat();

			// Pairs are built with satellite count first and AP count second.
			if (ComparablePair.of(resultNSat, resultNAP).compareWith(ComparablePair.of(lastNSat, lastNAP)) < 0) {
				log.debug("not saving result because the previous one is better");
				return;
			}
		}

		lastResult = result;
	}

	/**
	 * Checks whether the accumulated sample has cells but no Wi-Fi, and neither the best GPS fix
	 * nor the reference fix is recent.
	 * 
	 * @return whether a cell-only location may be determined from the sample
	 */
	private boolean isCellOnlyAllowed(LocationSet currentFixes, Timestamp timestamp) {
		// Zero Wi-Fi entries with at least one cell is the only case that can allow a cell-only
		// location.
		if (!currentFixes.getCell().isEmpty() && currentFixes.getWifi().size() <= 0) {
			long carryOverThreshold = WpsConfig.getGpsCarryOverThreshold();

			LocationFix bestGps = currentFixes.getBestGps();
			LocationFix reference = currentFixes.getReferenceFix();
			// Ages are measured up to the sample time. For example, with a threshold of 30000 ms,
			// a fix 45000 ms old counts as stale.
			boolean bestGpsIsStale = bestGps == null || bestGps.getTimestamp().millisUntil(timestamp) > carryOverThreshold;
			boolean referenceIsStale = reference == null || reference.getTimestamp().millisUntil(timestamp) > carryOverThreshold;

			return bestGpsIsStale && referenceIsStale;
		}

		return false;
	}

	/**
	 * Three cases bypass the network-allowed gate: the cheap street lookup, the first street
	 * address, and an elapsed street period. Any other street-address need, or a local failure,
	 * asks remote only when the dispatcher allows network now.
	 */
	private boolean isRemoteNeeded(LocationResult2 localResult, Timestamp now) {
		assert localResult != null;

		if (isStreetAddressEnabled() && isStreetAddressCheap()) {
			log.debug("remote is needed for street address in one shot call");
			return true;
		}

		boolean streetAddressNeeded = isStreetAddressEnabled() && !engine.dispatcher.isTracking();
		if (streetAddressNeeded) {
			if (!tracker.hasStreetState()) {
				log.debug("remote is needed for a first street address");
				return true;
			}

			long elapsed = tracker.streetAge(now);
			// Example: with userPeriod 10000 and the last street address 12000 ms old, remote is
			// needed.
			if (elapsed >= getCurrent().userPeriod) {
				if (log.isDebugEnabled()) {
					log.debug("remote is needed because more than the period elapsed since last street address (" + elapsed + " ms)");
				}
				return true;
			}
		}

		if (!engine.dispatcher.getNetworkAllowed(now)) {
			// remote call not allowed
			log.debug("remote request is not allowed");
			return false;
		}

		if (streetAddressNeeded) {
			log.debug("remote is needed for street address");
			return true;
		}

		if (localResult.status != WPSReturnCode.WPS_OK) {
			// local location not found. ask remote
			log.debug("remote is needed because local failed");
			return true;
		}

		log.debug("remote is not needed");
		return false;
	}

	private WPSContinuation deliverLocation(LocationResult2 result, Timestamp now) {
		WPSContinuation continuation;

		// The user is notified first so that finishIfIdle sees the continuation the callback just
		// returned.
		continuation = notifyUser(result, now);

		finishIfIdle();

		return continuation;
	}

	/**
	 * Only a cannot-be-determined status can change, to unauthorized. That happens when
	 * registration ended non-OK or the event handler reports unauthorized now. Unset or unfinished
	 * registration keeps the original status.
	 */
	private WPSReturnCode adjustErrorCode(WPSReturnCode status) {
		// for no-location, see if we should be reporting an "unauthorized" error instead
		if (status == WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED) {
			if (engine.registrationState.isUnset()) {
				log.debug("reporting no-location in manual registration mode");
				return status;
			}

			WPSReturnCode registrationStatus = engine.registrationState.getStatus();
			if (registrationStatus == null) {
				// registration hasn't completed yet, report the current status
				log.debug("registration hasn't completed yet, not reporting unauthorized error");
				return status;
			}

			if (registrationStatus != WPSReturnCode.WPS_OK) {
				// registration failed, so return an error indicating that the user isn't authorized
				log.debug("registration failed, reporting unauthorized error");
				status = WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
			} else if (engine.eventHandler.isUnauthorized(Timestamp.obtain())) {
				// remote client indicates that the user isn't authorized, so return an error
				// indicating that the user isn't authorized
				log.debug("remote is unauthorized, reporting unauthorized error");
				status = WPSReturnCode.WPS_ERROR_UNAUTHORIZED;
			} else {
				log.debug("reporting no-location");
			}
		}

		return status;
	}
	private boolean canUseRemote(Timestamp now) {
		// With no dispatcher, remote use is always allowed.
		return engine.dispatcher == null ? true : engine.dispatcher.getNetworkAllowed(now);
	}

	private boolean isGoodLocation(LocationFix location) {
		// A reliable fix is good in three cases: tracking without a cheap street lookup, no street
		// address requested, or an address already present.
		return (location != null) && location.isReliable() && ((engine.dispatcher.isTracking() && !isStreetAddressCheap()) || !isStreetAddressEnabled() || (location.getStreetAddress() != null));
	}

	// result is never null
	private WPSContinuation notifyUser(LocationResult2 result, Timestamp now) {
		assert result != null;

		// don't invoke the user callback for a result from an earlier iteration
		if (!tracker.shouldAccept(result.iteration, result.location)) {
			log.debug("skipping call to user because the location is from an earlier iteration");
			return WPSContinuation.WPS_CONTINUE;
		}

		if (result.status != WPSReturnCode.WPS_OK) {
			if (log.isDebugEnabled()) {
				log.debug("couldn't determine location: " + result.status);
			}

			// Failures pass now to onFailure, which may hold the error back during the first
			// period.
			return onFailure(result.status, now);
		}

		if (Diagnostics.isEnabled()) {
			Diagnostics.report(ReportJson.fixRequestReport(result.location, "dravizo"));
		}
		if (log.isInfoEnabled()) {
			log.info("location: " + result.location);
		}

		// update geofences with the new location
		engine.geoFenceManager.updateLocation(result.location);

		// report to the user
		final WPSContinuation continuation = reportLocation(result.location, result.iteration);

		// Any continuation other than WPS_STOP is normalized to WPS_CONTINUE.
		if (continuation == WPSContinuation.WPS_STOP) {
			log.info("user location callback returned WPS_STOP");
			return WPSContinuation.WPS_STOP;
		}

		return WPSContinuation.WPS_CONTINUE;
	}

	private void enterOneShotMode(Timestamp timestamp) {
		assert !isOneShot();

		log.debug("entering one shot mode");
		// A non-null oneShotStart is the only marker of one shot mode.
		oneShotStart = timestamp;
	}

	private boolean needsNewLocation(Timestamp timestamp) {
		assert !isOneShot();

		// if no location has been found, we need one now
		if (!tracker.hasCellState()) {
			log.debug("no location has been found yet");
			return true;
		}

		// if the previous location is too old, we need a new one now
		long elapsed = tracker.cellAge(timestamp);
		if (log.isDebugEnabled()) {
			log.debug("elapsed since last location: " + elapsed);
		}

		// A new location is needed when there is no cell state or its age is strictly above the
		// configured maximum.
		return elapsed > WpsConfig.getMaxElapsedTime();
	}

	private boolean isOneShotExpired(Timestamp now) {
		assert isOneShot();
		assert lastResult != null;

		// Requires lastResult to be set. Scans are counted from scansAtStart, which startLocating
		// resets only outside one shot mode.
		long elapsed = oneShotStart.millisUntil(now);
		int scansUsed = engine.remoteLocation.getScansCompleted() - scansAtStart;

		if (log.isDebugEnabled()) {
			log.debug("" + elapsed + " ms elapsed, " + scansUsed + " scans completed in one shot mode");
			log.debug("latest result: " + lastResult);
		}

		final boolean wifiRequired = engine.dispatcher.isTracking();
		// While tracking, a failed latest result never expires the mode, and two scans are
		// required instead of one. Example: not tracking, scansAtStart 5 and counter 6 gives one
		// scan used, so the mode has expired.
		if (wifiRequired && (lastResult.status != WPSReturnCode.WPS_OK)) {
			return false;
		}

		final int minScans = wifiRequired ? 2 : 1;

		return (scansUsed >= minScans) || (elapsed >= WpsConfig.getOneShotTimeout());
	}

	/**
	 * Requires lastResult to be set. Accepting a good or non-indoor result clears
	 * wifiScanCompleted, so while tracking the next indoor-only result waits for a fresh Wi-Fi
	 * scan.
	 */
	private boolean isResultReady(Timestamp now) {
		assert lastResult != null;

		if (log.isDebugEnabled()) {
			log.debug("one shot mode is " + (isOneShot() ? "on" : "off"));
		}

		if (isOneShot()) {
			if (isGoodLocation(lastResult.location)) {
				log.debug("found a good location in one shot mode");
				wifiScanCompleted = false;
				return true;
			}

			if (isOneShotExpired(now)) {
				log.debug("one shot mode expired");
				return true;
			}
		} else {
			if (lastResult.status == WPSReturnCode.WPS_OK) {
				// A poor fix, or an HPE above getMaxHpe, counts as indoor-only. Example: with a
				// maximum of 100, an HPE of 150 is indoor-only.
				boolean isIndoorOnly = lastResult.location.isPoor() || lastResult.location.getHPE() > WpsConfig.getMaxHpe().doubleValue();
				if (!isIndoorOnly) {
					wifiScanCompleted = false;
					return true;
				}

				if (!wifiScanCompleted && engine.dispatcher.isTracking()) {
					log.debug("not reporting cell location before a new wifi scan completed");
					return false;
				}
			}

			// Outside one shot mode, failures and indoor-only fixes after a fresh Wi-Fi scan or
			// while not tracking are still delivered.
			return true;
		}

		// Reached only in one shot mode, with neither a good location nor expiry.
		return false;
	}

	private void reportScanState() {
		// The snapshot is stamped with the wall-clock time of the report, not the sample time.
		engine.reportScanState(TimestampedLocation.create(accumulated, System.currentTimeMillis()));
	}

	/**
	 * Tiling resumes when the user stopped. Otherwise it resumes only when remote events are
	 * pending, cell state exists, or getMaxRemotePending is zero or below.
	 */
	private void finishIfIdle() {
		if (tracker.getContinuation() == WPSContinuation.WPS_STOP) {
			engine.locationEngine.resumeTiling();
			log.debug("stopping");
		} else {
			if (((engine.eventHandler.hasPending()) || tracker.hasCellState()) || (WpsConfig.getMaxRemotePending() <= 0)) {
				engine.locationEngine.resumeTiling();
			}
		}
	}

	/**
	 * Returns true if the user has indicated that they want street address lookup for this call.
	 * 
	 * @return true if the user has requested street address lookup, false otherwise
	 */
	private boolean isStreetAddressEnabled() {
		return getCurrent().streetAddressLookup != WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP;
	}

	/**
	 * Returns whether iterations * userPeriod is positive and no longer than the one shot timeout.
	 * 
	 * @return true if this call is a one-shot, false otherwise
	 */
	private boolean isStreetAddressCheap() {
		// Example: a 5000 ms period over 2 iterations gives 10000, which is cheap when the one
		// shot timeout is at least 10000. A zero or negative product is never cheap.
		long period = getCurrent().userPeriod * getCurrent().iterations;

		if (period <= 0) {
			return false;
		}

		return period <= WpsConfig.getOneShotTimeout();
	}

	private boolean isOneShot() {
		return oneShotStart != null;
	}

	private void leaveOneShotMode() {
		assert isOneShot();
		log.debug("leaving one shot mode");
		oneShotStart = null;
	}

	@Override
	public WPSContinuation onResult(WPSReturnCode status) {
		// A null timestamp skips the first-period hold-back in onFailure, so the error is reported
		// at once.
		return onFailure(status, null);
	}

	/**
	 * Attempt to report the current state to the user.
	 * 
	 * @param status
	 *            explains why getLocation could not finish
	 */
	@Override
	public WPSContinuation onFailure(WPSReturnCode status, Timestamp now) {
		if (now != null) {
			// Example: userPeriod 1000 gives an errorDelay of 800. With no delivered location and
			// ageSinceLatest at 500, the error is held back.
			long errorDelay = getCurrent().userPeriod - 200; // 200ms of leeway

			if (tracker.getLastLocation() == null && tracker.ageSinceLatest(now) < errorDelay) {
				log.debug("not reporting error to user since a period hasn't elapsed");
				return WPSContinuation.WPS_CONTINUE;
			}
		}

		reportScanState();

		// Scan state is reported before the error, possibly upgraded to unauthorized, is
		// dispatched.
		return AbstractWpsService.dispatchError(log, tracker, adjustErrorCode(status));
	}

	@Override
	public WPSContinuation startLocating(LocationSet sampleAps, EventSelector viewFilter, boolean fullScanCompleted, boolean wifiOn, boolean organic, List holes) {
		// Engine and session are refreshed on every sample before any state is read.
		engine.refreshEngine();
		engine.refreshSession();

		scanCount++;
		Timestamp now = Timestamp.obtain();
		// Computed once per sample and reused for the organic path and as computeGps for the local
		// lookup.
		boolean canUseRemote = canUseRemote(now);

		if (!isOneShot()) {
			scansAtStart = engine.remoteLocation.getScansCompleted();
		}
		if (wifiOn) {
			wifiScanCount++;
			wifiScanCompleted = true;
		}

		// Merges first and then prunes with dropOlder(now); the result becomes the new running
		// set.
		accumulated = accumulated.merge(sampleAps).dropOlder(now);

		if (organic) {
			engine.dispatcher.onOrganicSampleCompleted(now);
		}

		if (log.isDebugEnabled()) {
			log.debug("scan iteration: " + scanCount);
			log.debug("number of completed Wi-Fi scans: " + wifiScanCount);
			log.debug("accumulated APs " + accumulated.getWifi().size() + ": " + accumulated.getWifi());
			log.debug("accumulated cells " + accumulated.getCell().size() + ": " + accumulated.getCell());
		}

		// Cell-only and organic Wi-Fi samples return early, so they never touch one shot mode,
		// remote lookups or lastResult.
		if (fullScanCompleted && !wifiOn && isCellOnlyAllowed(accumulated, now)) {
			log.debug("cell only scan completed and cell sample is allowed, not entering one shot mode");
			return handleCellOnlySample(accumulated, viewFilter, holes, now);
		} else if (organic && wifiOn) {
			return handleOrganicWifiScan(accumulated, canUseRemote);
		}

		if (!isOneShot()) {
			scansAtStart = engine.remoteLocation.getScansCompleted();

			if (needsNewLocation(now)) {
				enterOneShotMode(now);
			}
		}

		// The remote lookup gets a fresh set holding only the accumulated Wi-Fi and cells, plus
		// both counters and the current parameters.
		LocationResult2 remoteResult = engine.remoteLocation.determineLocationRemotely(new LocationSet(accumulated.getWifi(), accumulated.getCell()), wifiOn, scanCount, wifiScanCount, getCurrent(), viewFilter);

		// Runs before determineLocalLocation, so the local engine has seen the remote fix first.
		engine.locationEngine.onLocation(remoteResult.location);

		// A good cached remote fix ends one shot mode early; isResultReady then applies the normal
		// rules.
		if (isOneShot() && isGoodLocation(remoteResult.location)) {
			log.debug("found a good cached remote location in one shot mode");
			leaveOneShotMode();
		}

		LocationResult2 localResult = determineLocalLocation(accumulated, holes, false, canUseRemote, scanCount);
		// This only schedules or discards a request; responses are consumed later in startScan
		// through processRemoteResponses.
		if (isRemoteNeeded(localResult, now)) {
			engine.remoteLocation.scheduleRequest();
		} else {
			engine.remoteLocation.discardScheduledRequest();
		}

		// lastResult keeps the best result across samples until it is delivered.
		saveResult(chooseBetterLocation(localResult, remoteResult));
		if (isResultReady(now)) {
			if (isOneShot()) {
				leaveOneShotMode();
				engine.locationEngine.onLocation(lastResult.location);
			}

			LocationResult2 resultToDeliver = lastResult;
			// Cleared before delivery so that onFinished cannot deliver the same result again.
			lastResult = null;

			return deliverLocation(resultToDeliver, now);
		}

		// When nothing is ready, a cannot-be-determined result for this scan goes through
		// notifyUser, where onFailure may still hold it back.
		return deliverLocation(new LocationResult2(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null, scanCount), now);
	}

	@Override
	public WPSContinuation startScan(List holes, EventSelector viewFilter) {
		// saveResult stores any result when none is held, so lastResult is non-null afterwards,
		// which the next lines depend on.
		saveResult(engine.remoteLocation.processRemoteResponses(holes));

		LocationResult2 resultToDeliver = lastResult;
		engine.locationEngine.onLocation(resultToDeliver.location);
		Timestamp now = Timestamp.obtain();

		if (isResultReady(now)) {
			if (isOneShot()) {
				// The local engine already saw this location above, so leaving one shot mode here
				// does not notify it again.
				leaveOneShotMode();
			}

			lastResult = null;
			return deliverLocation(resultToDeliver, now);
		} else {
			return WPSContinuation.WPS_CONTINUE;
		}
	}

	@Override
	public void onFinished() {
		// A successful result that was never delivered is handed to the user before teardown.
		if ((lastResult != null) && (lastResult.status == WPSReturnCode.WPS_OK)) {
			log.debug("invoking user callback from done");
			deliverLocation(lastResult, Timestamp.obtain());
		}

		// Teardown order: geofence location, remote component, failed registration status, then
		// the completion callback.
		engine.geoFenceManager.clearLocation();

		engine.remoteLocation.stop();

		engine.registrationState.clearFailedStatus();

		AbstractWpsService.dispatchCompletion(log, tracker);

		log.debug("stopped");
	}

	@Override
	public void handleEvent(PowerSource power) {
		engine.locationEngine.onPowerState(power);
	}

	@Override
	public void handleAps(Collection aps) {
		engine.locationEngine.onCollection(aps);
	}

	@Override
	public boolean acceptLocation(Timestamp timestamp) {
		// Accepts when the cell location is younger than two user periods. Example: with period
		// 5000, an age of 9000 is accepted and 10000 is not.
		return this.tracker.hasCellState() && tracker.cellAge(timestamp) < getCurrent().userPeriod * 2;
	}
	
	@Override
	boolean setPending(RequestParams params) {
		// A null argument re-applies the current parameters.
		if (params == null) {
			params = getCurrent();
		}

		// Callbacks are compared by reference; an update with a different callback object is
		// refused and nothing is set pending.
		if (getCurrent().callback != params.callback) {
			log.debug("couldn't update because user callback is different");
			return false;
		}

		return super.setPending(params);
	}
	@Override
	public void onStart() {
		engine.remoteLocation.start();
	}

	@Override
	public void onPause() {
		// Pausing resets the local strategy and discards all accumulated APs and cells, so the
		// next sample starts from an empty set.
		engine.locationEngine.resetStrategy();

		// reset the accumulated scans
		accumulated = new LocationSet();
	}

	@Override
	public void onResume() {
		engine.locationEngine.openLocalFiles(null);
	}

	@Override
	public void onStop() {
		// Pauses tiling; finishIfIdle is where tiling resumes.
		engine.locationEngine.pauseTiling();
	}

	@Override
	boolean promotePending() {
		// When the superclass returns false, nothing else changes. Otherwise the new
		// authentication is pushed to the local engine.
		if (!super.promotePending()) {
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("applied parameter update: " + getCurrent());
		}

		engine.locationEngine.setAuth(getCurrent().authentication);

		return true;
	}
}
