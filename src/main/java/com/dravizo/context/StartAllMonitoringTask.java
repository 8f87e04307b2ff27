package com.dravizo.context;

class StartAllMonitoringTask extends BoolTransactionTask
{
	final CampaignDatabase db;

	StartAllMonitoringTask(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * Switches to monitoring all campaigns. Named rows are dropped only after the empty-name row
	 * was added.
	 */
	@Override
	protected Boolean execute()
	{
		// an empty campaign name stands for all campaigns
		if (!this.db.addMonitoredCampaign(""))
		{
			return Boolean.valueOf(false);
		}
		this.db.removeMonitoredCampaign("campaignName <> ''");
		return Boolean.valueOf(true);
	}
}
