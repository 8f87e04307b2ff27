package com.dravizo.context;

class CampaignDatabase$14 extends CampaignDatabase.BoolTransactionTask
{
	final CampaignDatabase db;
	final String campaignName;

	CampaignDatabase$14(CampaignDatabase db, String campaignName)
	{
		super(db);
		this.db = db;
		this.campaignName = campaignName;
	}

	/**
	 * Returns whether any monitored campaign remains afterwards. Returns false, and clears nothing
	 * more, when the delete fails.
	 */
	@Override
	protected Boolean runInTransaction()
	{
		if (!this.db.deleteMonitoredCampaigns("WHERE campaignName = ?", campaignName))
		{
			return Boolean.valueOf(false);
		}
		this.db.clearCampaignTriggers(campaignName);
		this.db.markVisitsExited(campaignName);
		return Boolean.valueOf(this.db.tableHasRows("MonitoredCampaigns", true));
	}
}
