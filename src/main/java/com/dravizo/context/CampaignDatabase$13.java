package com.dravizo.context;

class CampaignDatabase$13 extends CampaignDatabase.BoolTransactionTask
{
	final CampaignDatabase db;

	CampaignDatabase$13(CampaignDatabase db)
	{
		super(db);
		this.db = db;
	}

	/**
	 * Triggered fences and open visits are cleared only if clearing monitored campaigns succeeded.
	 */
	@Override
	protected Boolean runInTransaction()
	{
		if (!this.db.clearMonitoredCampaigns())
		{
			return Boolean.valueOf(false);
		}
		this.db.clearTriggeredFences();
		this.db.closeOpenVisits();
		return Boolean.valueOf(true);
	}
}
