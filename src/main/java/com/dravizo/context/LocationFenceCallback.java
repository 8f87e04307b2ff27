/*
 * Receives the fix that requestVirtualFence asks for when the cached location is stale or
 * cell-only. Only a fresh, non-cell fix is used: it cancels the pending work and builds the
 * virtual fence around that fix. Errors are only logged.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;
import com.fenbetia.wps.WPSReturnCode;

class LocationFenceCallback implements LocationClient
{
	final VirtualFenceManager owner;
	final FilterConfig config;
	final FenceKey fence;
	final LocationFix location;

	LocationFenceCallback(VirtualFenceManager owner, FilterConfig config,
			FenceKey fence, LocationFix location)
	{
		this.owner = owner;
		this.config = config;
		this.fence = fence;
		this.location = location;
	}

	@Override
	public void onError(WPSReturnCode error)
	{
		owner.log.warn("failed to get location for virtual fence: " + error);
	}

	@Override
	public void onLocation(LocationFix location)
	{
		if (owner.isLocationFresh(config, location))
		{
			if (owner.log.isDebugEnabled())
			{
				owner.log.debug("setting virtual fence for " + fence
						+ " using new location: " + location);
			}
			// This removes the retry and this callback's own pendingLocations entry, unregistering
			// it from the location engine before the fence is built.
			owner.cancelPending(fence);
			owner.updateFenceLocation(fence, location);
		}
	}

	@Override
	public void onFiltered()
	{
	}
}
