package com.dravizo.context;

class FenceTimestampTask extends DbTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;

	FenceTimestampTask(CampaignDatabase db, FenceKey fence, String source)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
	}

	@Override
	protected Long compute()
	{
		// Returns the trigger time of the fence for this source, or null when it is not triggered.
		FenceFacet entry = db.loadTriggeredFence(fence, source);
		if (entry == null)
		{
			return null;
		}
		return entry.enterTime;
	}
}
