package com.dravizo.context;

import com.fenbetia.wps.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NearbyVenuesTask extends DbTask
{
	NearbyVenuesTask(CampaignDatabase db, Location location, int locationMaxResults, int locationRadius, int pageSize)
	{
		super(db);
		this.db = db;
		locationReport = location;
		maxResults = locationMaxResults;
		radiusMeters = locationRadius;
		this.pageSize = pageSize;
	}

	/**
	 * Converts range candidates into NearbyCampaignVenue results in the candidates' order.
	 * findVenuesWithinRange receives null as its third argument. The score is unboxed with
	 * doubleValue.
	 */
	@Override
	protected List compute()
	{
        List venues = new ArrayList();
        List candidates = this.db.findVenuesWithinRange(this.locationReport, this.maxResults, null, this.radiusMeters,
                this.pageSize);
        Iterator iterator = candidates.iterator();
		while (iterator.hasNext())
		{
			FenceQualifier candidate = (FenceQualifier) iterator.next();
			FenceKey fence = candidate.tile;
			venues.add(new NearbyCampaignVenue(fence.fenceId, fence.campaign, fence.event, candidate.score.doubleValue(), 
					candidate.lat, candidate.lon));
		}
		return venues;
	}

	final CampaignDatabase db;
	final Location locationReport;
	final int maxResults;
	final int radiusMeters;
	final int pageSize;
}
