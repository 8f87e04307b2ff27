/*
 * Looks up tiles near a location for a zone and campaign inside a transaction, returning each kept
 * candidate's FenceKey in the order findVenuesWithinRange returns them.
 */
package com.dravizo.context;

import com.fenbetia.wps.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Query to get tiles given a location, up to a limit */
class TileLookupTask extends TransactionTask {
	final Location location;
	final int zoneId;
	final String campaign;
	final int radius;
	final int maxTiles;
	final int limit;

	TileLookupTask(CampaignDatabase store, Location location, int zoneId, String campaign, int radius,
			int maxTiles, int limit) {
		super(store);
		this.location = location;
		this.zoneId = zoneId;
		this.campaign = campaign;
		this.radius = radius;
		this.maxTiles = maxTiles;
		this.limit = limit;
	}

	protected List  fetchTiles() {
		List candidates  = store.findVenuesWithinRange(location,  zoneId, campaign, radius, maxTiles);
		List tiles = new ArrayList(candidates.size()); 
		for (Iterator iterator = candidates.iterator(); iterator.hasNext();) {
			FenceQualifier candidate = (FenceQualifier) iterator.next();
			// Candidates scoring 0 or less are always kept; only a positive-score candidate ends
			// the loop, and only once limit tiles are collected. E.g. limit 2 with scores 0, 0, 0,
			// 5 yields three tiles.
			if (candidate.score > 0 && tiles.size() >= limit)
				// stop at the limit once a candidate has a positive score
				break;
			FenceKey tile = candidate.tile;
			tiles.add(tile);
		}
		return tiles;
	}


	@Override
	protected  Object execute() {
		return fetchTiles();
	}
}
