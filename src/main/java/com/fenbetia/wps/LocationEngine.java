/*
 * Turns one scan, a LocationSet, into a return code and location fix, and keeps the tiling handler
 * and local-file lookup cache that feed it. locate() first calls populateResults(), which opens
 * local files and tiling on demand through openLocalFiles(), hands the scan to the tiling handler
 * and then adds matches from local files. It then picks the AP or cell strategy, may fall back to
 * the reference fix, and fills in the fix time. Changing authentication, tiling options or the
 * file list drops the loader and shuts down the handler, so both are rebuilt on a later
 * openLocalFiles() call.
 */
package com.fenbetia.wps;

import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DurationFormatter;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.power.PowerMonitor.PowerSource;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.cache.HitCollection;
import com.fenbetia.wps.cache.LocationDatabase;
import com.fenbetia.wps.cache.LookupCache;
import com.fenbetia.wps.cache.LookupCache.ApType;
import com.fenbetia.wps.cache.LookupCache.ResultList;
import com.fenbetia.wps.fixes.LocationSet;
import com.fenbetia.wps.tiling.SnapshotManager;
import com.fenbetia.wps.tiling.TilingManager;
import com.fenbetia.wps.tiling.TilingOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LocationEngine {
	private static final boolean assertionsOff = true;
	private final ContextSource serviceContext;

	private WPSAuthentication authentication;

	private final LocationStrategy cellStrategy, apStrategy;

	private final ScanScheduler2 settings;

	private final Logger log = Logger.getLogger(LocationEngine.class);

	/** params about how to do tiling */
	private TilingOptions tilingParams = TilingOptions.EMPTY;

	private final SnapshotManager tileStore;

	private TilingManager tilingHandler;

	/**
	 * Built lazily by openLocalFiles() and set back to null by clearLocalFiles(), so each new
	 * authentication or file list gets a fresh cache.
	 */
	private LookupCache localFileLoader;

	private List localFiles;

	/**
	 * The tiling handler and file cache are not built here; they wait for the first
	 * openLocalFiles() call, which needs a non-null authentication.
	 */
	LocationEngine(final ContextSource serviceContext, final WPSAuthentication authentication,
			final List localFiles, final TilingOptions params, final ScanScheduler2 settings,
			final ScanScheduler scheduler, final SnapshotManager tileStore) {

		this.serviceContext = serviceContext;

		apStrategy = new HybridLocator(scheduler, settings);
		cellStrategy = new CellClusterLocator();

		this.settings = settings;
		this.tileStore = tileStore;

		setAuth(authentication);

		// The field starts as TilingOptions.EMPTY, so passing EMPTY here returns early and keeps
		// it.
		updateTilingParams(params);
		setLocalFiles(localFiles);
	}

	private synchronized void setTilingParams(TilingOptions params) {
		this.tilingParams = params;
	}

	// records new scan information so that the engine can employ it in location
	// calculations
	private void populateResults(final LocationSet source, final HitCollection hits,
			final List searched, final boolean locateModeWifi, final boolean cellOnly,
			final boolean allowStats, final boolean gpsOnly, final List log) {

		// A scan with nothing in it leaves hits and searched untouched and opens nothing.
		if (!source.hasAny())
			return;

		// make sure local files and tiling are set up
		openLocalFiles(log);

		// Save newly observed ones to tile library to be used later
		final TilingManager tiling = getTilingHandler();
		if (tiling != null) {
			tiling.addScan(source, hits, searched, cellOnly, locateModeWifi, allowStats, gpsOnly);
		}

		// Null when there is no authentication or no local files, and then the tiling handler's
		// output is all that is used.
		if (localFileLoader == null) {
			return;
		}

		// look through local files if they are available
		final List<LocationDatabase> fileList = new ArrayList<LocationDatabase>();

		if (cellOnly) {

			// Local cell records are added only when searched is still empty after the tiling
			// handler has seen the scan.
			if (searched.isEmpty()) {

				for (Object listOfCellSightings : localFileLoader.lookupCells(source.getCell(),
						fileList).values()) {

					searched.addAll((ResultList) listOfCellSightings);
				}
			}

		} else {

			// Venue APs are always looked up in local files; plain APs are added only when hits
			// holds no hits so far.
			final Set restrictions = EnumSet.of(ApType.VENUE_AP);
			if (hits.getHits().isEmpty()) {
				restrictions.add(ApType.AP);
			}

			HitCollection localHits = new HitCollection();
			localHits.addAll(localFileLoader.lookupAps(source.getWifi(), fileList,
					false, restrictions).values());

			hits.mergeFrom(localHits);
		}

		if (log != null) {
			for (LocationDatabase file : fileList) {
				log.add(file.toString());
			}
		}

		// Each database that the lookups put into fileList is removed from the loader after being
		// logged.
		removeFailedFiles(fileList, localFileLoader);
	}

	private synchronized void setTilingHandler(TilingManager tilingHandler) {
		this.tilingHandler = tilingHandler;
	}

	private synchronized TilingManager getTilingHandler() {
		return tilingHandler;
	}

	private static void removeFailedFiles(final List<LocationDatabase> files, final LookupCache loader) {
		for (LocationDatabase f : files) {
			loader.removeFile(f);
		}
	}

	synchronized Pair locate(final LocationSet source, final List lastKnownLocations,
			final boolean cellOnly, final boolean active, final boolean locateModeWifi,
			final boolean allowStats, final boolean gpsOnly, final List log) {
		final Timestamp now = Timestamp.obtain();
		// now is taken before startMillis, and both are used below to turn the fix's Timestamp
		// into wall-clock time.
		final long startMillis = System.currentTimeMillis();

		final HitCollection aps = new HitCollection();
		final List cells = new ArrayList();

		final LocationStrategy strategy;
		if (cellOnly)
			strategy = cellStrategy;
		else
			strategy = apStrategy;

		// Statistics are passed on only when the caller allows them and the scheduler settings are
		// not tracking.
		populateResults(source, aps, cells, locateModeWifi, cellOnly, allowStats
				&& !settings.isTracking(), gpsOnly, log);

		if (this.log.isDebugEnabled()) {

			final boolean logInternal = Tunables.logInternal;

			this.log.debug("located " + aps.getHits().size() + " APs");
			if (logInternal && !aps.getHits().isEmpty()) {
				this.log.debug(aps.getHits().toString());
			}

			this.log.debug("located " + aps.getExtraHits().size() + " user APs");
			if (logInternal && !aps.getExtraHits().isEmpty()) {
				this.log.debug(aps.getExtraHits().toString());

			}

			this.log.debug("located " + aps.getHitsByKey().size() + " venues");
			for (Map.Entry<?, ?> entry : aps.getHitsByKey().entrySet()) {
				this.log.debug(((List<?>) entry.getValue()).size() + " APs in venue " + entry.getKey());
				if (logInternal) {
					this.log.debug(entry.getValue().toString());
				}
			}
			this.log.debug("located " + cells.size() + " cells");
			if (logInternal && !cells.isEmpty()) {
				this.log.debug(cells.toString());
			}
		}

		Pair answer = strategy.locate(source.getWifi(), aps, source.getCell(), cells,
				source.getBestGps(), lastKnownLocations, active, now);

		// If no location was computed, or only an extrapolated one, fall back to the
		// reference fix when it is recent enough.
		if (answer.second == null || ((LocationFix) answer.second).isExtrapolated()) {
			// The reference fix replaces a missing or extrapolated result only when its age is at
			// most the carry-over threshold.
			final LocationFix gps = source.getReferenceFix();
			if (gps != null) {
				long gpsAge = gps.getTimestamp().millisUntil(now);
				if (gpsAge <= WpsConfig.getGpsCarryOverThreshold()) {
					answer = Pair.of(WPSReturnCode.WPS_OK, gps);
					if (this.log.isDebugEnabled()) {
						this.log.debug("using google location with age: %s",
								DurationFormatter.formatDuration(gpsAge));
					}
				} else {
					if (this.log.isDebugEnabled()) {
						this.log.debug("google location is too old: %s",
								DurationFormatter.formatDuration(gpsAge));
					}
				}
			}
		}

		if (answer.second != null) {
			LocationFix fix = ((LocationFix) answer.second);
			if (!fix.isTimeSet()) {
				if (assertionsOff == false && ((LocationFix) answer.second).getTimestamp() == null)
					throw new AssertionError();
				// Example: startMillis 10,000 and a fix timestamp 2,000 ms before now give a fix
				// time of 8,000.
				long timestamp = startMillis - now.millisSince(fix.getTimestamp());
				fix.setTime(timestamp);
			}
			if (fix.isSpeedSet()) {
				fix.convertSpeedToKmh();
			}
		}

		// When no Wi-Fi was in range but cells were scanned, the caller gets a "cannot be
		// determined" code and a null fix.
		if (answer.first == WPSReturnCode.WPS_ERROR_NO_WIFI_IN_RANGE && !source.getCell().isEmpty())
			return Pair.of(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED,
					(LocationFix) null);

		return answer;
	}

	synchronized void resetStrategy() {
		apStrategy.setPowerSaving(true);
	}

	synchronized void onPowerState(PowerSource power) {
		final TilingManager tilingManager = getTilingHandler();

		if (tilingManager != null)
			tilingManager.onPowerChanged(power);
	}

	/**
	 * Sets the username and password for doing tiling. Clears existing local files unless the
	 * authentication is unchanged.
	 * 
	 * @param authentication
	 *            the authentication object containing user name, password & realm - set to null if you
	 *            want to turn off tiling.
	 */

	void setAuth(final WPSAuthentication authentication) {

		// Only a non-null authentication equal to the current one skips the reset; passing null
		// again still clears files and tiling.
		if (authentication != null && authentication.equals(getAuthentication()))
			// already have the same auth
			return;

		clearLocalFiles();
		resetTiling();

		final String username = authentication == null ? null : authentication.getUsername();
		final String realm = authentication == null ? null : authentication.getRealm();

		// A missing or empty username or realm stores null, which makes openLocalFiles() return at
		// once and so turns off both local files and tiling.
		if (username == null || username.length() == 0 || realm == null || realm.length() == 0) {

			log.debug("tiling is disabled (no authentication)");
			setAuthentication(null);

		} else {
			setAuthentication(authentication);
		}
	}

	private synchronized void setAuthentication(WPSAuthentication authentication) {
		this.authentication = authentication;
	}

	synchronized WPSAuthentication getAuthentication() {
		return authentication;
	}

	synchronized void onResult(LocationSet result, boolean cellOnly) {

		final TilingManager tiling = getTilingHandler();
		if (tiling != null) {
			tiling.addCellScan(result, cellOnly);
		}
	}

	/**
	 * Sets the tiling parameters; null disables tiling.
	 * 
	 * @param tilingParams
	 *            the parameters used for tiling
	 */
	void updateTilingParams(final TilingOptions tilingParams) {

		// Storing null keeps openLocalFiles() from creating a tiling handler until non-null
		// options are set.
		if (tilingParams == null) {
			log.warn("tilingParams is set to null");
			resetTiling();
			setTilingParams(null);

		} else {
			if (tilingParams.equals(getTilingParams()))
				//same params as in "cache"
				return;

			// The old handler is shut down and dropped before the new options are stored, so the
			// next handler is built with them.
			resetTiling();
			// store new params
			setTilingParams(tilingParams);

			log.debug("tiling parameters changed");
		}
	}

	private synchronized TilingOptions getTilingParams() {
		return tilingParams;
	}

	private void resetTiling() {
		// Shuts the current handler down first and then drops it; an interruption during shutdown
		// is only logged and the handler is still dropped.
		refreshTiling();
		setTilingHandler(null);
	}

	void refreshTiling() {
		// shut down the tiling handler, if any
		final TilingManager tilingManager = getTilingHandler();
		if (tilingManager == null) {
			return;
		}

		try {
			tilingManager.shutdown();
		} catch (final InterruptedException e) {
			if (log.isDebugEnabled()) {
				log.error("interrupted", e);
			}
		}
	}

	synchronized void onLocation(final LocationFix bestLocation) {

		apStrategy.update(bestLocation);
		cellStrategy.update(bestLocation);
	}

	synchronized void onCollection(final Collection newSignals) {

		final TilingManager tilingHandler = getTilingHandler();
		if (tilingHandler != null) {
			tilingHandler.onWifiConnectionChanged(newSignals);
		}
	}

	synchronized void openLocalFiles(List log) {

		// Without authentication neither the file cache nor the tiling handler is created.
		if (getAuthentication() == null)
			return;

		if (this.localFileLoader == null && localFiles != null) {
			this.log.info("opening " + localFiles.size() + " local files");
			// The file cache always gets a list to write to, even when the caller passed none, and
			// that local list is then discarded.
			if (log == null)
				log = new ArrayList();
			this.localFileLoader = new LookupCache(getAuthentication(), WpsConfig.getMaxOpenedFiles());
			this.localFileLoader.addFiles(localFiles, log);
		}

		// The handler is built from the current authentication and options and is kept until
		// resetTiling() drops it.
		if (this.tilingHandler == null && getTilingParams() != null) {
			// create the tiling handler if needed
			final TilingManager h = new TilingManager(serviceContext, this.getAuthentication(), getTilingParams(), tileStore);
			setTilingHandler(h);
		}
	}

	private synchronized void clearLocalFiles() {
		this.localFileLoader = null;
	}

	synchronized void pauseTiling() {
		final TilingManager tilingHandler = getTilingHandler();
		if (tilingHandler != null) {
			tilingHandler.resumeDownloads();
		}
	}

	synchronized void setLocalFiles(final List newFiles) {

		// An equal, non-null list keeps the open cache; any other list, including null, drops it
		// so it is reopened with the new files.
		if (newFiles != null && newFiles.equals(localFiles))
			return;

		clearLocalFiles();

		// A null or empty list stores null, and openLocalFiles() then skips the file cache.
		if (newFiles != null && !newFiles.isEmpty()) {
			this.localFiles = newFiles;
		} else {
			log.debug("local file usage is disabled");
			this.localFiles = null;
		}
	}

	synchronized void resumeTiling() {

		final TilingManager tilingHandler = getTilingHandler();

		if (tilingHandler != null) {
			tilingHandler.postTilingRq();
		}
	}

}
