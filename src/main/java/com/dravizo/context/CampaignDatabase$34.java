package com.dravizo.context;

import java.util.Map;

class CampaignDatabase$34 extends CampaignDatabase.DbTask
{
	final CampaignDatabase db;
	final FenceKey fence;
	final String source;

	CampaignDatabase$34(CampaignDatabase db, FenceKey fence, String source)
	{
		super(db);
		this.db = db;
		this.fence = fence;
		this.source = source;
	}

	@Override
	protected Map execute()
	{
		// Returns the stored measurements of one triggered fence for one source.
		return db.loadMeasurements(fence, source);
	}
}
