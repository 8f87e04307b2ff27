package com.dravizo.context;

import java.util.Collection;

class LoadHistoryPageTask extends DbTask
{
	LoadHistoryPageTask(CampaignDatabase db, int count)
	{
		super(db);
		this.db = db;
		this.count = count;
	}

	/**
	 * Fence history takes its share of count first, and campaign history gets the rest. For
	 * example, 50 with 30 fence entries leaves 20. Null if either fetch fails.
	 */
	@Override
	protected FenceCollections compute()
	{
		Collection fenceEnterExits = db.queryFenceHistory(count);
		if (fenceEnterExits == null)
		{
			return null;
		}
		Collection campaignEntries = db.queryCampaignHistory(count - fenceEnterExits.size());
		if (campaignEntries == null)
		{
			return null;
		}
		return new FenceCollections(campaignEntries, fenceEnterExits);
	}

	final CampaignDatabase db;
	final int count;
}
