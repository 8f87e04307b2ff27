package com.dravizo.context;

class StopCampaignMonitoringTask extends BoolTransactionTask
{
	final CampaignDatabase db;
	final String campaignName;

	StopCampaignMonitoringTask(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	/**
	 * Returns whether no monitored campaign remains afterwards. Returns false, and clears nothing
	 * more, when the delete fails.
	 */
	@Override
	protected Boolean execute()
	{
		if (!this.db.deleteMonitoredCampaigns("campaignName = ?", campaignName))
		{
			return Boolean.valueOf(false);
		}
		this.db.clearCampaignTriggers(campaignName);
		this.db.closeOpenVisit(campaignName);
		return Boolean.valueOf(this.db.tableHasRows("MonitoredCampaigns", true));
	}
}
