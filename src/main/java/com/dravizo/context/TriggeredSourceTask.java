package com.dravizo.context;

import java.util.Map;

class TriggeredSourceTask extends DbTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;

	TriggeredSourceTask(CampaignDatabase db, FenceKey fence, String source)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
	}

	@Override
	protected Map compute()
	{
		// Returns the stored measurements of one triggered fence for one source.
		return db.loadMeasurements(fence, source);
	}
}
