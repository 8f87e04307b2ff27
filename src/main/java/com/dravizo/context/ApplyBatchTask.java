package com.dravizo.context;

import java.util.List;

class ApplyBatchTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final CampaignMapsAndVenues request;
	final List items;
	final int start;
	final int batchSize;

	ApplyBatchTask(CampaignDatabase db, CampaignMapsAndVenues request, List items, int start, int batchSize)
	{
		super(db);
		this.db = db;
		this.request = request;
		this.items = items;
		this.start = start;
		this.batchSize = batchSize;
	}

	/**
	 * Passes the tile, its items and the start/batchSize window to addTile inside one transaction.
	 */
	@Override
	protected Boolean execute()
	{
		db.addTile(request, items, start, batchSize);
		return Boolean.valueOf(true);
	}
}
