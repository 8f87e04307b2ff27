package com.dravizo.context;

class StartCampaignMonitoringTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final String campaignName;

	StartCampaignMonitoringTask(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	/**
	 * Adds nothing and returns false when the query finds no MonitoredCampaigns row with an empty
	 * name. Otherwise returns whether addMonitoredCampaign succeeded.
	 */
	@Override
	protected Boolean execute()
	{
		if (!this.db.tableHasRows("MonitoredCampaigns WHERE  campaignName = ''", true))
		{
            if (this.db.logger.isDebugEnabled())
            {
                this.db.logger.debug("no need to start monitoring for specified campaign because already monitoring for all");
            }
			return Boolean.valueOf(false);
		}
		return Boolean.valueOf(this.db.addMonitoredCampaign(campaignName));
	}
}
