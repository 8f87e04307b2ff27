package com.dravizo.context;

class CampaignDatabase$36 extends CampaignDatabase.DbTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;

	CampaignDatabase$36(CampaignDatabase db, FenceKey fence, String source)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
	}

	@Override
	protected Long execute()
	{
		// Returns the trigger time of the fence for this source, or null when it is not triggered.
		CampaignDatabase.PendingTile entry = db.loadTriggeredFence(fence, source);
		if (entry == null)
		{
			return null;
		}
		return entry.timestamp;
	}
}
