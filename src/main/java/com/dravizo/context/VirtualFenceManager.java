package com.dravizo.context;

import com.google.common.geometry.S2Polygon;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;
import com.fenbetia.wps.Location;
import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.geofence.GeometryUtil;
import com.fenbetia.wps.geofence.WktParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks virtual fences. After a spatially tracked fence is entered, a
 * circular virtual fence centered at the current location and bounding the
 * fence polygon is created for it.
 * 
 */
class VirtualFenceManager extends AbstractFenceMonitor
{
	/**
	 * Logger for the class.
	 */
	final Logger log = Logger.getLogger(getClass());

	/**
	 * Task queue, storage and location services.
	 */
	private final FenceStore services;

	/**
	 * The spatial fence tracker.
	 */
	private final ContextStore spatialFenceManager;

	/**
	 * The virtual fence tracker.
	 */
	final ContextStore virtualFenceManager;

	/**
	 * Tracks the filter confirmations for virtual fences.
	 */
	final ContextTracker filterManager;

	/**
	 * Filters for virtual fences.
	 */
	private final FenceFilter filter;

	/**
	 * Fences entered through the spatial or the virtual manager. A fence is
	 * removed from this set only once neither manager tracks it anymore.
	 */
	private final Set activeFences = new HashSet();

	/**
	 * Keeps track of the internal virtual fences. After instantiating a virtual
	 * fence, the first measurement is generated and injected into the virtual
	 * fence tracker. This map keeps track of those fences. After that
	 * measurement is published up the chain, it is then removed from this list.
	 */
	final Map pendingMeasurements = new HashMap();

	/**
	 * Used to publish a virtual fence position update.
	 */
	final ContextCallback eventSink;

	/**
	 * Creates a virtual fence manager.
	 */
	VirtualFenceManager(FenceStore services,
			ContextStore spatialFenceManager,
			ContextStore virtualFenceManager, FenceFilter filter,
			ContextTracker filterManager, ContextCallback eventSink)
	{
		this.services = services;

		this.spatialFenceManager = spatialFenceManager;
		this.virtualFenceManager = virtualFenceManager;
		this.filterManager = filterManager;
		this.filter = filter;

		// The spatial tracker drives entry handling and virtual-fence scheduling. The virtual
		// tracker drives reporting of the first measurement and exits.
		spatialFenceManager.addListener(new FenceEnterListener(this));
		virtualFenceManager.addListener(new FenceMeasurementListener(this));

		this.eventSink = eventSink;
	}

	/**
	 * Converts a fence polygon to a circle with the given location as the
	 * center.
	 * 
	 * @return a circle centered at the given location that bounds the given
	 *         fence polygon; null on any error.
	 */
	private PositionEstimate buildCircle(FenceInfo fenceInfo,
			FilterConfig filterConfig, Location loc)
	{
		S2Polygon poly;

		try
		{
			poly = WktParser.parse(fenceInfo.wkt);
		}
		catch (IOException e)
		{
			log.warn("failed to parse fence wkt", e);
			return null;
		}

		// the last argument is the earth radius in meters
		final Pair bounds = GeometryUtil.toCenterAndRadius(poly,
				ConfigDefaults
						.getMinVenueSize(filterConfig.getParsedParams()),
				6.3728E06);

		if (bounds == null)
		{
			log.error("failed to transform fence polygon to circle");
			return null;
		}

		// Only the radius of the polygon bounds is kept. The center is the given location, so the
		// circle sits on the device position, not on the polygon.
		return new PositionEstimate(fenceInfo.id, loc.getLatitude(),
				loc.getLongitude(), ((Double) bounds.second).doubleValue(), null);
	}

	/**
	 * Check if the enter event should be confirmed.
	 */
	void onEntered(FenceKey fenceKey, Timestamp ts)
	{
		FilterConfig ec = getEvent(fenceKey);

		// When the filter does not match the config, a virtual fence is always scheduled.
		if (filter.matchesConfig(ec))
		{
			if (filterManager.register(fenceKey, ts))
			{
				// if already known, exit the virtual fence
				if (log.isDebugEnabled())
				{
					log.debug("fence " + fenceKey
							+ " was in filter confirmation, skipping virtual fence");
				}
				virtualFenceManager.removeContext(fenceKey);
				return;
			}
		}

		scheduleVirtualFence(fenceKey);
	}

	void handleEntry(FenceKey fenceKey, Timestamp ts, Map contextData)
	{
		// add returns false on a repeat, so the listener sees one add per fence however many
		// trackers report the entry.
		if (activeFences.add(fenceKey))
		{
			listener.onContextAdded(fenceKey, ts, contextData);
		}
		else
		{
			if (log.isDebugEnabled())
			{
				log.debug("re-entered fence " + fenceKey);
			}
		}
	}

	/**
	 * Creates the virtual fence as a circle centered at the given location.
	 */
	void updateFenceLocation(FenceKey fenceKey, Location loc)
	{
		FilterConfig filterConfig = getEvent(fenceKey);
		FenceInfo fenceInfo = getVenue(fenceKey);

		PositionEstimate circle = buildCircle(fenceInfo, filterConfig, loc);

		if (circle == null)
		{
			return;
		}

		// remembered so the first virtual measurement can be reported
		Map contextData = new HashMap();
		contextData.put("latitude", String.valueOf(circle.latitude));
		contextData.put("longitude", String.valueOf(circle.longitude));
		contextData.put("radius", Double.toString(circle.accuracy));

		// Stored before shouldAccept so the virtual tracker's add event, if it comes from inside
		// that call, finds the data to report.
		pendingMeasurements.put(fenceKey, contextData);

		virtualFenceManager.shouldAccept(fenceKey, circle, filterConfig);
	}

	boolean isLocationFresh(FilterConfig filterConfig,
			LocationFix context)
	{
		// Rejects a fix older than the configured maximum age and any cell-only fix. Only a fix
		// passing both checks is used to place the circle.
		if (context.getTimestamp().elapsed() > ConfigDefaults
				.getVirtualFenceMaxLocationAge(filterConfig.getParsedParams()))
		{
			if (log.isDebugEnabled())
			{
				log.debug("location is too old for virtual fence: " + context);
			}
			return false;
		}

		if (context.isCellOnly())
		{
			if (log.isDebugEnabled())
			{
				log.debug("not using cell location for virtual fence: " + context);
			}
			return false;
		}

		return true;
	}

	/**
	 * Removes an active fence, if any.
	 */
	final void exitFence(FenceKey fenceKey, Timestamp ts, Map contextData)
	{
		// still tracked by the spatial or virtual tracker
		if (spatialFenceManager.isTracked(fenceKey)
				|| virtualFenceManager.isTracked(fenceKey))
		{
			return;
		}

		// remove is false if the fence was never active or was already reported, so removal is
		// reported once.
		if (activeFences.remove(fenceKey))
		{
			listener.onContextUpdated(fenceKey, ts, contextData);
		}
	}

	/**
	 * Schedules the creation of a virtual fence after the configured delay.
	 */
	private void scheduleVirtualFence(FenceKey key)
	{
		final FenceRetryTask task = new FenceRetryTask(this, key);
		// Put in the map before posting so cancelPending can find it. Only the latest task per key
		// is kept in the map.
		scheduledRetries.put(key, task);

		final FilterConfig config = getEvent(key);
		long initDelay = ConfigDefaults.getVirtualFenceInitDelay(config.getParsedParams());
		services.scheduler.postDelayed("setVirtualFence", task, initDelay);
	}

	/**
	 * Instantiates a virtual fence. This entails bootstrapping with a cached or
	 * new location.
	 */
	final void requestVirtualFence(FenceKey key)
	{
		FilterConfig fenceConfig = getEvent(key);

		// if we're already tracked and confirmed, no need to fallback
		if (filter.matchesConfig(fenceConfig) && filter.matchesFence(key))
		{
			if (log.isDebugEnabled())
			{
				log.debug("fence"
						+ key
						+ " is already spatial triggered, skipping virtual fence");
			}
			virtualFenceManager.removeContext(key);
			return;
		}

		LocationFix lastLocation = services.locationEngine.getLastLocation();

		// A fresh cached fix is used at once. Otherwise a new location is requested and the
		// callback holds the stale fix.
		if (isLocationFresh(fenceConfig, lastLocation))
		{
			if (log.isDebugEnabled())
			{
				log.debug("setting virtual fence for " + key
						+ " using cached location: " + lastLocation);
			}
			updateFenceLocation(key, lastLocation);
		}
		else
		{
			LocationFenceCallback c = new LocationFenceCallback(this,
					fenceConfig, key, lastLocation);
			// Kept so cancelPending can cancel the request if the fence is removed before a fresh
			// fix arrives.
			pendingLocations.put(key, c);
			services.locationEngine.addClientWithPeriod(c, -1);
		}
	}

	/**
	 * Pending location requests.
	 */
	private final Map pendingLocations = new HashMap();

	/**
	 * Scheduled virtual fence creations.
	 */
	final Map scheduledRetries = new HashMap();

	/**
	 * Cancel any pending location requests for virtual fence on the given key.
	 */
	final void cancelPending(FenceKey key)
	{
		// Both the delayed creation and the location request may be absent; each is cancelled only
		// if present.
		Runnable runnable = (Runnable) scheduledRetries.remove(key);
		if (runnable != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("canceling virtual fence schedule for " + key);
			}
			services.scheduler.cancel(runnable);
		}

		LocationClient f = (LocationClient) pendingLocations
				.remove(key);
		if (f != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("canceling virtual fence location for " + key);
			}
			services.locationEngine.removeClient(f);
		}
	}

	@Override
	public Set getContexts()
	{
		// Returns the internal set itself, so a caller sees later changes and can alter the active
		// state.
		return activeFences;
	}

	@Override
	public void removeContext(FenceKey fenceKey)
	{
		super.removeContext(fenceKey);

		// Asked before the spatial tracker drops the fence below, which decides whether a filter
		// registration is released.
		if (spatialFenceManager.isTracked(fenceKey))
		{
			filterManager.release(fenceKey);
		}

		spatialFenceManager.removeContext(fenceKey);
		cancelPending(fenceKey);
		virtualFenceManager.removeContext(fenceKey);
		pendingMeasurements.remove(fenceKey);
		activeFences.remove(fenceKey);
		fences.remove(fenceKey);
	}

	@Override
	public void replaceAll(Set acceptedCategories, Set allDomainIds, Map fences,
			Map eventMap)
	{
		super.replaceAll(acceptedCategories, allDomainIds, fences, eventMap);

		// restore virtual tracks
		Set virtualKeys = services.database.fetchTriggeredVenueSet("virtual");
		Map virtualFences = services.database
				.fetchTriggeredSourceFences("virtual");

		// Keyed by fence id only, so restored keys sharing a fence id keep a single circle, and a
		// later entry replaces an earlier one.
		Map virtualPositions = new HashMap();

		for (Iterator iter = virtualFences.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry e = (Map.Entry) iter.next();

			FenceKey fenceKey = (FenceKey) e.getKey();
			Double latitude = ContextUtils.optDouble(
					(Map) e.getValue(), "latitude");
			Double longitude = ContextUtils.optDouble(
					(Map) e.getValue(), "longitude");

			// A skipped entry's key is still in virtualKeys, so it is still handed to the virtual
			// tracker and marked active below.
			if (latitude == null || longitude == null)
			{
				log.error("error restoring position of the virtual fence " + e.getKey());
				continue;
			}

			Location loc = new Location(latitude.doubleValue(), longitude
					.doubleValue());

			FenceInfo info = (FenceInfo) fences.get(new Long(fenceKey.fenceId));
			FilterConfig config = getEvent(fenceKey);
			PositionEstimate circle = buildCircle(info, config, loc);

			if (circle == null)
			{
				continue;
			}

			Object oldCircle = virtualPositions.get(new Long(fenceKey.fenceId));
			if (oldCircle != null
					&& ((PositionEstimate) oldCircle).accuracy >= circle.accuracy)
			{
				virtualPositions.remove(new Long(fenceKey.fenceId));
			}

			virtualPositions.put(new Long(fenceKey.fenceId), circle);
		}

		// Both trackers are replaced before activeFences is refilled, so getContexts below returns
		// the new spatial state.
		spatialFenceManager.replaceAll(acceptedCategories, allDomainIds, fences, eventMap);
		virtualFenceManager.replaceAll(virtualKeys, virtualKeys,
				virtualPositions, eventMap);

		// mark known fences as active again
		activeFences.addAll(spatialFenceManager.getContexts());
		// Restored virtual keys are marked active even when their circle could not be rebuilt.
		activeFences.addAll(virtualKeys);
	}

	@Override
	public boolean shouldAccept(FenceKey fenceKey, FenceInfo fenceInfo,
			FilterConfig eventConfig)
	{
		// The result of the superclass is ignored; the spatial tracker's answer decides.
		super.shouldAccept(fenceKey, fenceInfo, eventConfig);
		return spatialFenceManager.shouldAccept(fenceKey, fenceInfo,
				eventConfig);
	}

	@Override
	public boolean isTracked(FenceKey fenceKey)
	{
		// True while either tracker holds the fence, since activeFences keeps the union.
		return activeFences.contains(fenceKey);
	}
}
